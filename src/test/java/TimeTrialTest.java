/*
 * Runs a six-lap time trial and checks that the track's best lap is saved in saveData. It first
 * reads the record as Integer.MAX_VALUE, then drives until the HUD animates a new record and
 * checks the saved value against bestScore. After all laps it checks that the record equals the
 * fastest of the six lap times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeTrialTest {
    @Test
    public void timeTrialKeepsTheBestLapOfTheTrackAndListsTheLapTimes() throws Exception {
        Phone.toMainMenu();
        Phone.freeze();
        byte[] save = (byte[]) Phone.get("saveData");
        // Four-byte records follow offset 395 and toFuelBox picks track index 3, so the record is
        // at 395 + 3 * 4 = 407.
        int record = 395 + 3 * 4;
        assertEquals(Integer.MAX_VALUE, Phone.call("readInt", new Class<?>[] {byte[].class, int.class}, save, record));
        // Play, time trial (the first mode), car 0, track 4, six laps
        Phone.toFuelBox(0, 0, 0, 3);
        assertEquals(1, Phone.num("activeIndex"));
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("race", () -> Phone.state() == 4, 500);
        // the first completed lap is a record and flashes on the HUD
        Phone.drive(2000, 20000, () -> (Boolean) Phone.get("animating"));
        int best = Phone.num("bestScore");
        assertEquals(best, Phone.call("readInt", new Class<?>[] {byte[].class, int.class}, save, record));
        Phone.drive(2000, 20000);
        assertEquals(6, ((byte[]) Phone.get("lapCounters"))[0]);
        int[] times = (int[]) Phone.get("bestTimes");
        int fastest = Integer.MAX_VALUE;
        for (int lap = 0; lap < 6; lap++) {
            assertTrue(times[lap] > 0 && times[lap] < Integer.MAX_VALUE);
            fastest = Math.min(fastest, times[lap]);
        }
        assertEquals(fastest, Phone.call("readInt", new Class<?>[] {byte[].class, int.class}, save, record));
        Phone.framesUntil("results", () -> Phone.state() == 10, 3000);
        Phone.tap(Phone.FIRE);
        // The results take only two taps here: fadePhase reaches 1, then the next tap returns to
        // the menu state 1.
        assertEquals(1, Phone.num("fadePhase"));
        Phone.tap(Phone.FIRE);
        assertEquals(1, Phone.state());
    }
}
