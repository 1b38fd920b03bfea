/*
 * Starts a race with mode row 1, the first car and the first track. It then takes each way out of
 * the pause menu. FIRE resumes with the lap count kept. The right soft key, down and FIRE restart
 * at the fuel box with the laps reset. The left soft key and two downs quit to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    static void toRace() throws Exception {
        Phone.toFuelBox(1, 0, 0, 0);
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("race", () -> Phone.state() == 4, 500);
    }

    @Test
    public void softKeyPausesTheRaceToContinueRestartOrQuit() throws Exception {
        Phone.toMainMenu();
        Phone.freeze();
        toRace();
        // Driving stops once car 0 has a lap, or after 400 frames.
        Phone.drive(2000, 400, () -> ((byte[]) Phone.get("lapCounters"))[0] >= 1);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(2, Phone.state());
        Phone.tap(Phone.FIRE);
        assertEquals(4, Phone.state());
        assertTrue(((byte[]) Phone.get("lapCounters"))[0] >= 1);
        // restart: the same track from the grid
        Phone.tap(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        Phone.framesUntil("fuel box", () -> Phone.state() == 13, 200);
        assertEquals(0, ((byte[]) Phone.get("lapCounters"))[0]);
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("race", () -> Phone.state() == 4, 500);
        // quit to the main menu
        Phone.tap(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.framesUntil("main menu", () -> Phone.state() == 1, 100);
    }
}
