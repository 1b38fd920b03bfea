import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeysAndTextTest {
    static int key(int code) throws Exception {
        boolean[] taps = (boolean[]) Phone.get("enabled2");
        java.util.Arrays.fill(taps, false);
        Phone.screen().keyPressed(code);
        Phone.screen().keyReleased(code);
        Phone.screen().keyPressed(code);
        for (int i = 0; i < taps.length; i++) {
            if (taps[i]) {
                Phone.screen().keyReleased(code);
                return i;
            }
        }
        return 20;
    }

    @Test
    public void keysMapToCommandsAndHeldKeysCountFrames() throws Exception {
        Phone.toMainMenu();
        Phone.freeze();
        Phone.screen().hideNotify();
        // the raw soft key codes come before the game actions; the number pad repeats them
        int[][] map = {{Phone.SOFT_LEFT, 17}, {Phone.SOFT_RIGHT, 18}, {Phone.UP, 0}, {Phone.DOWN, 1}, {Phone.LEFT, 2},
            {Phone.RIGHT, 3}, {Phone.FIRE, 4}, {'2', 0}, {'8', 1}, {'4', 2}, {'6', 3}, {'5', 4}, {'1', 5}, {'3', 7},
            {'7', 11}, {'9', 13}, {'0', 14}, {'*', 15}, {'#', 16}, {'a', 20}};
        for (int[] m : map) {
            assertEquals("key " + m[0], m[1], key(m[0]));
        }
        Phone.screen().showNotify();
        // with input on, a held key counts its frames; released it is gone
        Phone.call("setInputEnabled", new Class<?>[] {boolean.class}, true);
        Phone.hold(Phone.RIGHT);
        Phone.frames(5);
        assertEquals(5, Phone.call("getKeyState", new Class<?>[] {int.class}, 3));
        Phone.release(Phone.RIGHT);
        assertEquals(0, Phone.call("getKeyState", new Class<?>[] {int.class}, 3));
        // one command a frame, the lowest first, the other stays pending
        Phone.screen().keyPressed(Phone.FIRE);
        Phone.screen().keyPressed(Phone.DOWN);
        Phone.call("updateKeyStates");
        assertEquals(1, Phone.num("command"));
        Phone.screen().keyReleased(Phone.DOWN);
        Phone.call("updateKeyStates");
        assertEquals(4, Phone.num("command"));
        Phone.screen().keyReleased(Phone.FIRE);
        // with input off, holds are dropped every frame and only the tap is seen
        Phone.call("setInputEnabled", new Class<?>[] {boolean.class}, false);
        Phone.hold(Phone.RIGHT);
        Phone.call("updateKeyStates");
        assertEquals(3, Phone.num("command"));
        Phone.call("updateKeyStates");
        assertEquals(20, Phone.num("command"));
        Phone.release(Phone.RIGHT);
    }

    @Test
    public void longTextsWrapIntoLinesThatFitOrNot() throws Exception {
        Phone.start("memory");
        Phone.waitFor("the font", () -> ((MainScreen.Section[]) Phone.get("layers"))[4].loaded, 5000);
        Class<?>[] wrap = {int.class, int.class, int.class, int.class};
        Class<?>[] fits = {int.class, int.class, int.class, int.class, int.class, int.class, int.class};
        // the first dialog: words with one line break; narrower boxes take more lines
        int wide = (Integer) Phone.call("wrapHeight", wrap, 170, 695, 725, 0);
        int narrow = (Integer) Phone.call("wrapHeight", wrap, 40, 695, 725, 0);
        assertEquals(30, wide);
        assertTrue(narrow > wide);
        assertEquals(0, (narrow - 10) % 10);
        // it fits a box as high as its lines, not one line lower
        assertTrue((Boolean) Phone.call("fits", fits, 0, 0, 40, narrow, 695, 725, 0));
        assertFalse((Boolean) Phone.call("fits", fits, 0, 0, 40, narrow - 10, 695, 725, 0));
        // skipping lines scrolls: the rest fits again
        assertTrue((Boolean) Phone.call("fits", fits, 0, 0, 40, narrow - 10, 695, 725, 1));
    }
}
