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

    /** The static state initGame builds, without the emulator (images stay unloaded). */
    static void offline() throws Exception {
        set("random", new java.util.Random(7));
        set("drawParams", new int[6]);
        call("allocCollisionBits");
        call("init");
        call("loadRoutes");
        call("initPieces");
        call("loadText", new Class<?>[] {int.class}, 1);
        set("saveData", new byte[1]);
        call("initSaveData");
        set("buffer", new byte[20]);
    }

    /** Loads a built-in track for a quick race the way loadRaceStep does, without the emulator. */
    static void race(int track, int racers) throws Exception {
        set("difficulty2", (byte) 1);
        set("levelCount", (byte) racers);
        set("maxLevel", 6);
        set("activeSlot", (byte) track);
        call("enterLevel", new Class<?>[] {byte.class, boolean.class}, (byte) track, false);
        // the loading stage that sets the speed caps for the difficulty
        set("difficulty", 1);
        set("lastDirection", (byte) 95);
        call("loadRaceStep", new Class<?>[] {boolean.class}, false);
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
        waitFor("the game thread", () -> get("gameThread") != null && ((Thread) get("gameThread")).isAlive()
                && screen() != null, 20000);
    }

    static MainScreen screen() {
        return MainScreen.controller == null ? null : (MainScreen) Display.getDisplay(MainScreen.controller).getCurrent();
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

    /**
     * Takes the frames away from the game loop: while currentGraphics is set, renderFrame skips
     * its pass, so the test steps updateFrame itself.
     */
    static void freeze() throws Exception {
        set("currentGraphics", javax.microedition.lcdui.Image.createImage(num("screenWidth"), num("screenHeight")).getGraphics());
        Thread.sleep(200);
    }

    /** Paints one frame of the current state into an off-screen image. */
    static void render() throws Exception {
        javax.microedition.lcdui.Graphics g = (javax.microedition.lcdui.Graphics) get("currentGraphics");
        call("renderState", new Class<?>[] {javax.microedition.lcdui.Graphics.class}, g);
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            call("updateFrame");
        }
    }

    /** A tap while frozen: pressed for one frame. */
    static void tap(int... keys) throws Exception {
        for (int key : keys) {
            screen().keyPressed(key);
            frames(1);
            screen().keyReleased(key);
            frames(1);
        }
    }

    static void framesUntil(String what, Check check, int max) throws Exception {
        for (int i = 0; !check.ok(); i++) {
            if (i > max) {
                throw new AssertionError("no " + what + " after " + max + " frames (state " + state() + ")");
            }
            frames(1);
        }
    }

    static void downs(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            tap(DOWN);
        }
    }

    /**
     * From the main menu to the fuel box before a race: Play, then the row of each list (mode,
     * car, number of racers, track) reached by presses of down, and six laps.
     */
    static void toFuelBox(int mode, int car, int racers, int track) throws Exception {
        tap(FIRE);
        framesUntil("mode list", () -> state() == 9, 50);
        downs(mode);
        tap(FIRE);
        framesUntil("car list", () -> state() == 6 && num("lastDirection") == 0, 200);
        downs(car);
        tap(FIRE);
        if (mode == 1) {
            framesUntil("racer count", () -> state() == 15, 50);
            downs(racers);
            tap(FIRE);
        }
        if (mode != 2) {
            framesUntil("track list", () -> state() == 5, 50);
            downs(track);
            tap(FIRE);
        }
        framesUntil("lap count", () -> state() == 14, 50);
        tap(FIRE);
        framesUntil("fuel box", () -> state() == 13 && num("lastDirection") == 0, 300);
    }

    /** Drives car 0 until the state leaves the race: FIRE held, lifted above the given speed. */
    static void drive(int liftAbove, int maxFrames) throws Exception {
        drive(liftAbove, maxFrames, () -> false);
    }

    static void drive(int liftAbove, int maxFrames, Check stop) throws Exception {
        int[] speed = (int[]) get("pieceSpeed");
        for (int i = 0; i < maxFrames && (state() == 4 || state() == 7) && !stop.ok(); i++) {
            if (speed[0] < liftAbove) {
                hold(FIRE);
            } else {
                release(FIRE);
            }
            frames(1);
        }
        release(FIRE);
    }

    static final int KEY_1 = '1', KEY_3 = '3', KEY_7 = '7', KEY_9 = '9', STAR = '*', POUND = '#';

    /** Moves the editor cursor onto a cell with the arrow keys, held as long as it takes. */
    static void cursorTo(int x, int y) throws Exception {
        for (int i = 0; i < 400 && (num("pointA") != x || num("pointB") != y); i++) {
            int dx = 32 * (x - y) - num("cursorScreenX");
            int dy = 16 * (x + y) + 16 - num("cursorScreenY");
            int key = Math.abs(dx) > 2 * Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            int steps = Math.max(1, Math.min(4, Math.max(Math.abs(dx), 2 * Math.abs(dy)) / 16));
            hold(key);
            frames(steps);
            release(key);
            frames(1);
        }
        if (num("pointA") != x || num("pointB") != y) {
            throw new AssertionError("cursor stuck at " + num("pointA") + "," + num("pointB"));
        }
    }

    /** Chooses an editor item with 1/3 and its variant with 7/9. */
    static void item(int item, int variant) throws Exception {
        while (num("activeItem") != item) {
            tap(KEY_3);
        }
        while (num("difficulty4") != variant) {
            tap(KEY_9);
        }
    }

    static int cell(int x, int y, int z) throws Exception {
        return (Integer) call("getCell", new Class<?>[] {int.class, int.class, int.class}, x, y, z);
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
