/*
 * Loads each of the ten built-in tracks and checks that validateRoute returns that track's lap
 * length.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The built-in tracks as the race code reads them, without starting the emulator. */
public class TrackDataTest {
    static final Class<?>[] INT = {int.class}, BOOL = {boolean.class};

    @BeforeClass
    public static void readTileTable() throws Exception {
        Phone.offline();
    }

    @Test
    public void everyBuiltInTrackIsAClosedCircuitOfItsLapLength() throws Exception {
        // Lap lengths of tracks 0 to 9 in cells, which validateRoute returns as its step count.
        int[] laps = {42, 38, 40, 42, 44, 40, 40, 40, 42, 50};
        for (int track = 0; track < 10; track++) {
            assertTrue("track " + track, (Boolean) Phone.call("loadLevel", INT, track));
            assertEquals("track " + track, laps[track], Phone.call("validateRoute", BOOL, true));
            // The lenient check must give the same count as the strict one on a closed circuit.
            assertEquals("track " + track, laps[track], Phone.call("validateRoute", BOOL, false));
        }
    }
}
