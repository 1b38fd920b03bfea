import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CustomTrackTest {
    /** (x, y, item, variant): a rectangle round the start straight and its pit lane. */
    static final int[][] CIRCUIT = {{6, 8, 0, 0}, {3, 8, 4, 0}, {3, 5, 4, 1}, {10, 5, 4, 2}, {10, 8, 4, 3},
        {4, 8, 3, 0}, {9, 8, 3, 0}, {4, 5, 3, 0}, {5, 5, 3, 0}, {6, 5, 3, 0}, {7, 5, 3, 0}, {8, 5, 3, 0}, {9, 5, 3, 0},
        {3, 6, 3, 1}, {3, 7, 3, 1}, {10, 6, 3, 1}, {10, 7, 3, 1}};

    static void place(int[] piece) throws Exception {
        Phone.item(piece[2], piece[3]);
        Phone.cursorTo(piece[0], piece[1]);
        Phone.tap(Phone.FIRE);
    }

    /** The map's tiles; every empty mark (253 to 255) reads as 255. */
    static byte[] map() throws Exception {
        byte[] map = ((byte[]) Phone.get("mapData")).clone();
        for (int i = 0; i < map.length; i++) {
            map[i] = map[i] >= 125 ? 127 : map[i];
        }
        return map;
    }

    /** Editor menu, save, a two-letter name, confirm; returns the dialog shown. */
    static int save() throws Exception {
        Phone.tap(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(8, Phone.num("lastActionCode"));
        Phone.tap(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        return Phone.num("lastActionCode");
    }

    @Test
    public void aSavedCircuitLoadsBackAndRacesWithItsOwnBestLap() throws Exception {
        Phone.toMainMenu();
        Phone.freeze();
        EditorTest.openFirstSlot();
        byte[] save = (byte[]) Phone.get("saveData");
        for (int[] piece : CIRCUIT) {
            place(piece);
        }
        byte[] built = map();
        // "saved", a listed track, the name typed, its best lap cleared
        assertEquals(2, save());
        assertEquals(1, save[0]);
        assertArrayEquals(new byte[] {25, 27, -1}, java.util.Arrays.copyOfRange(save, 9, 12));
        assertTrue((Integer) Phone.call("readInt", new Class<?>[] {byte[].class, int.class}, save, 1) > 0);
        Phone.tap(Phone.FIRE);
        assertEquals(0, Phone.num("difficulty3"));
        // break the circuit: stored, but not listed for racing, with its own dialog
        while (Phone.num("activeItem") != 12) {
            Phone.tap(Phone.KEY_1);
        }
        Phone.cursorTo(7, 5);
        Phone.tap(Phone.FIRE);
        assertEquals(6, save());
        assertEquals(-1, save[0]);
        Phone.tap(Phone.FIRE);
        assertEquals(2, Phone.num("lastActionCode"));
        Phone.tap(Phone.FIRE);
        // the mended circuit again; a change, then "open" another slot: the not-saved dialog,
        // right soft key to the slot list, the first slot again gives back what was saved
        place(new int[] {7, 5, 3, 0});
        assertEquals(2, save());
        Phone.tap(Phone.FIRE);
        assertEquals(1, save[0]);
        Phone.cursorTo(7, 5);
        while (Phone.num("activeItem") != 12) {
            Phone.tap(Phone.KEY_1);
        }
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
        assertEquals(1, Phone.num("lastActionCode"));
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.num("difficulty3"));
        Phone.tap(Phone.FIRE);
        assertArrayEquals(built, map());
        // exit to the menu and race it: it is listed after the ten built-in tracks
        Phone.tap(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
        Phone.framesUntil("main menu", () -> Phone.state() == 1, 50);
        assertEquals(1, Phone.num("subState"));
        Phone.toFuelBox(1, 0, 0, 10);
        assertArrayEquals(built, map());
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("race", () -> Phone.state() == 4, 500);
        Phone.drive(2000, 20000);
        assertEquals(6, ((byte[]) Phone.get("lapCounters"))[0]);
        int best = (Integer) Phone.call("readInt", new Class<?>[] {byte[].class, int.class}, save, 5);
        assertTrue(best > 0 && best < Integer.MAX_VALUE);
        // the built-in first track's record is untouched
        assertEquals(Integer.MAX_VALUE, Phone.call("readInt", new Class<?>[] {byte[].class, int.class}, save, 395));
    }
}
