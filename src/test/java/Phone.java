import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

/**
 * The tests' handle on the game: starts MainMidlet in MicroEmulator's headless launcher, presses
 * the phone's keys on the game's canvas and reads MainScreen's state.
 */
final class Phone {
    // key codes of device/phone.xml
    static final int FIRE = -5, UP = -10, DOWN = -2, LEFT = -3, RIGHT = -11, SOFT_LEFT = -1, SOFT_RIGHT = -4;

    static Object get(String field) throws Exception {
        Field f = MainScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String field, Object value) throws Exception {
        Field f = MainScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    /** Calls a static method of MainScreen, chosen by name and parameter types. */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = MainScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static Object call(String name) throws Exception {
        return call(name, new Class<?>[0]);
    }

    static int state() throws Exception {
        return num("gameState");
    }

    /** Starts the MIDlet once per test JVM and waits for its game thread. */
    static void start(String rms) throws Exception {
        if (MainScreen.controller == null) {
            Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--device", "device/phone.xml", "--rms", rms, "--appclassloader", "system", "MainMidlet"}));
            t.setDaemon(true);
            t.start();
        }
        waitFor("the game thread", () -> get("gameThread") != null && ((Thread) get("gameThread")).isAlive(), 20000);
    }

    static MainScreen screen() {
        return (MainScreen) Display.getDisplay(MainScreen.controller).getCurrent();
    }

    /** A tap: held long enough for the game loop (66 ms a frame) to see it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            screen().keyPressed(key);
            Thread.sleep(200);
            screen().keyReleased(key);
            Thread.sleep(150);
        }
    }

    static void hold(int key) {
        screen().keyPressed(key);
    }

    static void release(int key) {
        screen().keyReleased(key);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(50);
        }
    }

    /** From the start: past the three logos and the sound prompt (left soft key) to the main menu. */
    static void toMainMenu() throws Exception {
        start("memory");
        waitFor("the logos", () -> state() == 0, 20000);
        while (state() == 0 && num("fadePhase") < 3) {
            press(FIRE);
        }
        waitFor("the sound prompt", () -> num("fadePhase") == 3, 10000);
        press(SOFT_LEFT);
        waitFor("the main menu", () -> state() == 1, 10000);
    }
}
