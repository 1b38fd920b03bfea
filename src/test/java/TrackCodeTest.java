import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Tile codes, the editor's pieces, the track encoding and the route check, without the emulator. */
public class TrackCodeTest {
    static final Class<?>[] I = {int.class}, B = {byte.class}, BB = {byte.class, byte.class}, Z = {boolean.class},
        IBI = {int.class, byte[].class, int.class};

    @Before
    public void offline() throws Exception {
        Phone.offline();
    }

    static int tileFor(int code, int dir) throws Exception {
        return (Integer) Phone.call("tileIndexFor", BB, (byte) code, (byte) dir);
    }

    static int route(boolean strict) throws Exception {
        return (Integer) Phone.call("validateRoute", Z, strict);
    }

    @Test
    public void tileCodesMapBothWays() throws Exception {
        // the tight curve in its four bands; pit codes fold directions 2 and 3 onto 0 and 1
        assertArrayEquals(new int[] {4, 23, 41, 54}, new int[] {tileFor(4, 0), tileFor(4, 1), tileFor(4, 2), tileFor(4, 3)});
        assertEquals(113, tileFor(28, 3));
        assertEquals(15, tileFor(15, 2));
        assertEquals(18, tileFor(18, 1));
        assertEquals(86 + 2, tileFor(22, 2));
        // items to codes and back, for every item but the crossing, which reads back as the
        // floor eraser, and the object eraser
        for (int item = 0; item < 20; item++) {
            if (item == 11) {
                continue;
            }
            Phone.set("difficulty4", (byte) 0);
            byte code = (Byte) Phone.call("remapBlockIdOut", B, (byte) item);
            assertEquals("item " + item, item, ((Number) Phone.call("remapBlockIdIn", B, code)).intValue());
        }
        Phone.set("difficulty4", (byte) 2);
        assertEquals(17, ((Number) Phone.call("remapBlockIdOut", B, (byte) 9)).intValue());
        assertArrayEquals(new int[] {0, 2, 6, 6, -1}, new int[] {find(79), find(85), find(96), find(105), find(106)});
    }

    static int find(int tile) throws Exception {
        return ((Number) Phone.call("findBand", I, tile)).intValue();
    }

    static void place(int item, int variant, int x, int y) throws Exception {
        Phone.set("activeItem", (byte) item);
        Phone.set("difficulty4", (byte) variant);
        Phone.set("pointA", x);
        Phone.set("pointB", y);
        Phone.set("menuDepth", 0);
        Phone.call("applyPieceMove");
    }

    @Test
    public void editorPiecesLayTheSameTilesAsTheBuiltInTracks() throws Exception {
        int[][][] pieces = {
            // track 0: the start with its pit, both 2 x 2 curves in all four turns
            {{0, 0, 6, 13}, {5, 0, 3, 13}, {6, 1, 3, 3}, {5, 2, 12, 3}, {6, 3, 12, 13}},
            // track 1: the pit along y, a lane changer and a crossover
            {{0, 1, 2, 9}, {1, 0, 6, 3}, {2, 1, 12, 7}}};
        for (int track = 0; track < 2; track++) {
            Phone.call("loadLevel", I, track);
            byte[] builtIn = ((byte[]) Phone.get("mapData")).clone();
            Phone.call("allocateMap", new Class<?>[] {int.class, int.class, int.class}, 2, 2, 4);
            for (int[] p : pieces[track]) {
                place(p[0], p[1], p[2], p[3]);
            }
            byte[] placed = (byte[]) Phone.get("mapData");
            int cells = 0;
            for (int i = 0; i < placed.length; i++) {
                if (placed[i] < 125) {
                    assertEquals("track " + track + " cell " + i, builtIn[i], placed[i]);
                    cells++;
                }
            }
            assertEquals(track == 0 ? 8 + 4 * 4 : 8 + 2 + 2, cells);
        }
    }

    @Test
    public void aTrackEncodesToItsEntryAndReadsBack() throws Exception {
        Phone.call("loadLevel", I, 3);
        byte[] map = ((byte[]) Phone.get("mapData")).clone();
        // as saveSlot stores it: the background byte, then the list with the one entry
        byte[] buffer = new byte[1024];
        int length = (Integer) Phone.call("encodeTileData", IBI, 3, buffer, 1);
        assertEquals(3, buffer[3] + 128);
        assertEquals(length, (buffer[1] & 255) << 8 | buffer[2] & 255);
        assertEquals(0, buffer[1 + length] | buffer[2 + length]);
        // encoding the id again replaces its entry
        assertEquals(length, Phone.call("encodeTileData", IBI, 3, buffer, 1));
        assertEquals(0, buffer[1 + length] | buffer[2 + length]);
        Phone.call("loadLevel", I, 0);
        assertTrue((Boolean) Phone.call("loadFromBytes", IBI, 3, buffer, 1));
        byte[] back = (byte[]) Phone.get("mapData");
        for (int i = 0; i < map.length; i++) {
            assertEquals(Math.min(map[i], 125), Math.min(back[i], 125));
        }
        assertEquals(42, route(true));
        // an id that isn't in the list reads nothing
        assertEquals(false, Phone.call("loadFromBytes", IBI, 9, buffer, 1));
        // a list that holds another id keeps it, and the new entry follows it
        byte[] list = new byte[1024];
        System.arraycopy(new byte[] {0, 3, 5 - 128, 1, 2}, 0, list, 0, 5);
        Phone.call("encodeTileData", IBI, 3, list, 0);
        assertArrayEquals(new byte[] {0, 3, 5 - 128, 1, 2, buffer[1], buffer[2], 3 - 128}, Arrays.copyOf(list, 8));
        assertTrue((Boolean) Phone.call("loadFromBytes", IBI, 3, list, 0));
    }

    @Test
    public void removeEntryShiftsTheRestOfTheListOverTheEntry() throws Exception {
        // two entries as readLevel reads them: a length counting the id byte and the body
        byte[] list = {0, 3, 5 - 128, 1, 2, 0, 2, 6 - 128, 9, 0, 0};
        Phone.call("removeEntry", IBI, 6, list, 0);
        assertArrayEquals(new byte[] {0, 3, 5 - 128, 1, 2, 0, 0}, Arrays.copyOf(list, 7));
        list = new byte[] {0, 3, 5 - 128, 1, 2, 0, 2, 6 - 128, 9, 0, 0};
        Phone.call("removeEntry", IBI, 5, list, 0);
        assertArrayEquals(new byte[] {0, 2, 6 - 128, 9, 0, 0}, Arrays.copyOf(list, 6));
        // an absent id changes nothing
        byte[] before = list.clone();
        Phone.call("removeEntry", IBI, 7, list, 0);
        assertArrayEquals(before, list);
    }

    @Test
    public void theRouteCheckRefusesABrokenOrStartlessCircuit() throws Exception {
        Phone.call("loadLevel", I, 1);
        assertEquals(38, route(true));
        // a straight taken out of the top: the walk runs off the track
        Phone.call("fillTiles", new Class<?>[] {int.class, int.class, int.class, int.class, int.class}, 8, 3, 0, 4, 255);
        assertEquals(-2, route(true));
        int steps = route(false);
        assertTrue(steps >= 1 && steps < 38);
        // no start line at all
        Phone.call("allocateMap", new Class<?>[] {int.class, int.class, int.class}, 2, 2, 4);
        assertEquals(-1, route(true));
        assertEquals(1, route(false));
    }
}
