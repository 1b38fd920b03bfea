import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EditorTest {
    /** Main menu, Editor, the first slot. */
    static void openFirstSlot() throws Exception {
        Phone.tap(Phone.DOWN, Phone.FIRE);
        Phone.framesUntil("slot list", () -> Phone.state() == 5, 50);
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("editor", () -> Phone.state() == 3, 50);
    }

    @Test
    public void piecesArePlacedOnTheirFootprintRefusedWhereTakenAndErased() throws Exception {
        Phone.toMainMenu();
        Phone.freeze();
        openFirstSlot();
        // an empty slot gives an empty 16 x 16 map
        assertEquals(16, Phone.num("mapWidth"));
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                assertTrue(Phone.cell(x, y, 0) >= 253);
            }
        }
        // the start straight with its pit lane, along x
        Phone.cursorTo(6, 8);
        Phone.tap(Phone.FIRE);
        int[][] pit = {{5, 8, 110}, {6, 8, 0}, {7, 8, 13}, {8, 8, 106}, {5, 7, 109}, {6, 7, 108}, {7, 7, 108}, {8, 7, 107}};
        for (int[] c : pit) {
            assertEquals(c[2], Phone.cell(c[0], c[1], 0));
        }
        assertTrue((Boolean) Phone.get("dirty"));
        // a tight curve does not fit on the pit lane: it blinks and nothing changes
        Phone.item(4, 0);
        Phone.cursorTo(7, 7);
        Phone.tap(Phone.FIRE);
        assertTrue((Boolean) Phone.get("blinkActive"));
        assertEquals(108, Phone.cell(7, 7, 0));
        Phone.frames(10);
        assertFalse((Boolean) Phone.get("blinkActive"));
        // next to it, it fits
        Phone.cursorTo(4, 8);
        Phone.tap(Phone.FIRE);
        assertEquals(4, Phone.cell(4, 8, 0));
        // the floor eraser (item 12, one before item 0) takes the curve away again
        while (Phone.num("activeItem") != 12) {
            Phone.tap(Phone.KEY_1);
        }
        Phone.tap(Phone.FIRE);
        assertEquals(255, Phone.cell(4, 8, 0));
        // decorations: '*' switches to objects, the object eraser leaves the track alone
        Phone.tap(Phone.STAR);
        assertEquals(13, Phone.num("activeItem"));
        Phone.cursorTo(10, 3);
        Phone.tap(Phone.FIRE);
        assertEquals(79, Phone.cell(10, 3, 0));
        while (Phone.num("activeItem") != 20) {
            Phone.tap(Phone.KEY_3);
        }
        Phone.cursorTo(6, 8);
        Phone.tap(Phone.FIRE);
        assertEquals(0, Phone.cell(6, 8, 0));
        Phone.cursorTo(10, 3);
        Phone.tap(Phone.FIRE);
        assertEquals(255, Phone.cell(10, 3, 0));
        // '*' again: the background images; 3 picks the next one
        Phone.tap(Phone.STAR, Phone.KEY_3);
        assertEquals(1, Phone.num("paletteSelection"));
        // '#' hides the grid
        assertTrue((Boolean) Phone.get("audioReady"));
        Phone.tap(Phone.POUND);
        assertFalse((Boolean) Phone.get("audioReady"));
    }
}
