/*
 * Plays one quick race from the main menu to the results and back, through the Phone helpers. It
 * picks car, racer count, track and laps, drives car 0 for six laps, then steps through the
 * results screens, checking state and fields at each stage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuickRaceTest {
    @Test
    public void quickRaceRunsFromTheMenuToTheResults() throws Exception {
        Phone.toMainMenu();
        Phone.freeze();
        // Play, quick race, car 2, four racers, track 2, six laps
        Phone.toFuelBox(1, 2, 2, 1);
        // The menu choices land in these fields: four racers in activeIndex and six laps in
        // maxLevel.
        assertEquals(1, Phone.num("activeSlot"));
        assertEquals(4, Phone.num("activeIndex"));
        assertEquals(6, Phone.num("maxLevel"));
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("race", () -> Phone.state() == 4, 500);
        Phone.drive(2000, 20000);
        assertEquals(8, Phone.state());
        // The drive leaves state 8 with car 0's lap counter at the chosen six laps.
        assertEquals(6, ((byte[]) Phone.get("lapCounters"))[0]);
        Phone.framesUntil("results", () -> Phone.state() == 10, 3000);
        // times, then positions, then the winner's line, then the menu
        Phone.tap(Phone.FIRE);
        // Each tap moves the results on: fadePhase goes 1, then 3, then the next tap returns to
        // state 1.
        assertEquals(1, Phone.num("fadePhase"));
        Phone.tap(Phone.FIRE);
        assertEquals(3, Phone.num("fadePhase"));
        Phone.tap(Phone.FIRE);
        assertEquals(1, Phone.state());
    }
}
