import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The race rules on a loaded track, run on MainScreen's static logic without the emulator. */
public class RaceRulesTest {
    static final Class<?>[] I = {int.class}, B = {byte.class}, Z = {boolean.class}, III = {int.class, int.class, int.class};

    @Before
    public void offline() throws Exception {
        Phone.offline();
    }

    static int category(int tile) throws Exception {
        return ((Number) Phone.call("tileCategory", I, tile)).intValue();
    }

    static int cell(int x, int y) throws Exception {
        return (Integer) Phone.call("getCell", III, x, y, 0);
    }

    @Test
    public void tilesOfTheFirstTrackGiveTheStartPitCurvesAndRoutes() throws Exception {
        Phone.race(0, 2);
        int[] start = (int[]) Phone.get("cachedBounds");
        Phone.call("splitCellIndex", I, start[0]);
        assertEquals(6, Phone.num("cellX"));
        assertEquals(13, Phone.num("cellY"));
        assertEquals(0, category(cell(6, 13)));
        assertEquals(0, ((Number) Phone.call("tileDirection", I, cell(7, 13))).intValue());
        // pit entry, lane, box, box, lane, exit along the pit piece
        assertEquals(26, category(cell(8, 13)));
        assertEquals(27, category(cell(8, 12)));
        assertEquals(28, category(cell(7, 12)));
        assertEquals(28, category(cell(6, 12)));
        assertEquals(29, category(cell(5, 12)));
        assertEquals(30, category(cell(5, 13)));
        // car 0 on the start cell heads left onto the pit exit, which is no entry to turn into
        assertEquals(-1, ((Number) Phone.call("evaluateTurn", I, 0)).intValue());
        // decorations of the last band have its category
        assertEquals(25, category(96));
        // the corners are the two kinds of 2 x 2 curve, the rest straights with their route
        assertEquals(5, category(cell(2, 13)));
        assertEquals(9, category(cell(12, 13)));
        assertEquals(-1, ((Number) Phone.call("tileToSprite", I, cell(3, 12))).intValue());
        byte[] routes = (byte[]) Phone.get("animData");
        short[] pointers = (short[]) Phone.get("routePointers");
        assertEquals(2, routes[pointers[((Number) Phone.call("tileToSprite", I, cell(4, 13))).intValue()]]);
        // the pit entry has the two lanes, an unused path and the turn into the pit lane
        assertArrayEquals(new byte[] {4, 2, 2, 0, 3}, java.util.Arrays.copyOfRange(routes, pointers[19], pointers[19] + 5));
    }

    @Test
    public void lapsCountWhenACarReachesTheStartCell() throws Exception {
        Phone.race(1, 1);
        int[] speed = (int[]) Phone.get("pieceSpeed"), x = (int[]) Phone.get("pieceX"), y = (int[]) Phone.get("pieceY");
        int[] fuel = (int[]) Phone.get("cooldowns"), age = (int[]) Phone.get("ageCounts");
        byte[] laps = (byte[]) Phone.get("lapCounters");
        int lapCell = ((int[]) Phone.get("cachedBounds"))[0];
        fuel[0] = 1000;
        assertEquals(0, laps[0]);
        for (int frame = 0; laps[0] < 3 && frame < 5000; frame++) {
            speed[0] = 1488;
            int before = laps[0];
            Phone.call("updatePieces", Z, true);
            if (laps[0] != before) {
                assertEquals(lapCell, Phone.call("cellOffset", III, x[0], y[0], 0));
                assertEquals(38 * laps[0], age[0]);
            }
        }
        assertEquals(3, laps[0]);
        // fuel went down by one a cell
        assertEquals(1000 - 3 * 38, fuel[0]);
    }

    @Test
    public void theCarHoldingThePitRefuelsInTheBoxUpToTheMaximum() throws Exception {
        Phone.race(0, 2);
        int[] fuel = (int[]) Phone.get("cooldowns"), types = (int[]) Phone.get("cellTypes"), speed = (int[]) Phone.get("pieceSpeed");
        byte[] mode = (byte[]) Phone.get("entityMode");
        int max = Phone.num("maxCooldown");
        types[1] = cell(7, 12);
        speed[1] = 0;
        fuel[1] = max - 15;
        Phone.set("selectedPiece", 1);
        Phone.call("updatePieces", Z, true);
        assertEquals(max - 5, fuel[1]);
        assertEquals(0, mode[1]);
        Phone.call("updatePieces", Z, true);
        assertEquals(max, fuel[1]);
        // a full computer car leaves the box
        assertEquals(5, mode[1]);
        // a car not holding the pit, or still moving, takes nothing
        Phone.set("selectedPiece", -1);
        fuel[1] = 10;
        Phone.call("updatePieces", Z, true);
        assertEquals(10, fuel[1]);
    }

    @Test
    public void collidingCarsSlideStopAndRecoverUnlessTheBonusIsOn() throws Exception {
        Phone.race(0, 2);
        byte[] mode = (byte[]) Phone.get("entityMode");
        int[] speed = (int[]) Phone.get("pieceSpeed");
        // both cars on the same lane of the grid cell touch
        ((byte[]) Phone.get("entityTimer"))[1] = ((byte[]) Phone.get("entityTimer"))[0];
        Phone.call("parseRoute", B, (byte) 1);
        Phone.call("updateSpriteCoords", B, (byte) 1);
        assertTrue((Boolean) Phone.call("collides", new Class<?>[] {int.class, int.class}, 0, 1));
        Phone.call("updatePieces", Z, true);
        assertEquals(1, mode[0]);
        assertEquals(1, mode[1]);
        assertTrue(speed[0] >= 1488);
        int frames = 0;
        boolean blinked = false;
        while ((mode[0] != 0 || mode[1] != 0) && frames++ < 200) {
            Phone.call("updatePieces", Z, false);
            blinked |= mode[0] == 2 && !(Boolean) Phone.call("isVisible", I, ((int[]) Phone.get("pieceObject"))[0]);
        }
        assertEquals(0, mode[0]);
        assertEquals(0, mode[1]);
        assertTrue("car 0 blinks while it recovers", blinked);
        // with the bonus car 0 ignores the hit; the other car still slides
        Phone.race(0, 2);
        ((byte[]) Phone.get("entityTimer"))[1] = ((byte[]) Phone.get("entityTimer"))[0];
        Phone.call("parseRoute", B, (byte) 1);
        Phone.call("updateSpriteCoords", B, (byte) 1);
        Phone.set("bonusActive", true);
        Phone.call("updatePieces", Z, true);
        assertEquals(0, mode[0]);
        assertEquals(1, mode[1]);
        Phone.set("bonusActive", false);
    }

    @Test
    public void sortOrderRanksByDistanceOrPointsAndKeepsTiesInPlace() throws Exception {
        byte[] order = (byte[]) Phone.get("lengths");
        int[] age = (int[]) Phone.get("ageCounts"), points = (int[]) Phone.get("itemValues");
        Phone.set("activeIndex", (byte) 4);
        System.arraycopy(new int[] {10, 30, 20, 30}, 0, age, 0, 4);
        Phone.call("sortOrder", B, (byte) 0);
        assertArrayEquals(new byte[] {1, 3, 2, 0}, java.util.Arrays.copyOf(order, 4));
        System.arraycopy(new int[] {14, 4, 26, 8}, 0, points, 0, 4);
        Phone.call("sortOrder", B, (byte) 1);
        assertArrayEquals(new byte[] {2, 0, 3, 1}, java.util.Arrays.copyOf(order, 4));
        // a new quick race lines the racers up in reverse
        Phone.set("levelCount", (byte) 3);
        Phone.call("sortOrder", B, (byte) 3);
        assertArrayEquals(new byte[] {2, 1, 0}, java.util.Arrays.copyOf(order, 3));
    }

    @Test
    public void timeAndLapLabelsAreComposedFromDigitsAndTexts() throws Exception {
        byte[] buffer = (byte[]) Phone.get("buffer");
        Class<?>[] t = {byte[].class, int[].class, boolean.class};
        // 1000 ticks at 15 a second: 1 min 06 s, 10 ticks left, shown as 60
        int last = (Integer) Phone.call("composeText", t, buffer, new int[] {1, -931, 6, -931, 60}, true);
        assertArrayEquals(new byte[] {10, 11, 51, 10, 16, 51, 16, 10}, java.util.Arrays.copyOf(buffer, last + 1));
        // "lap" 3/6: the text at 914, then the numbers around the separator at 929, unpadded
        last = (Integer) Phone.call("composeText", t, buffer, new int[] {-914, 3, -929, 6}, false);
        assertArrayEquals(new byte[] {19, 11, 14, 13, 50, 16}, java.util.Arrays.copyOf(buffer, last + 1));
        assertEquals(-1, Phone.call("composeText", t, buffer, new int[0], false));
    }
}
