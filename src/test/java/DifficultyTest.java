/*
 * Checks that the Difficulty row of the main menu changes the race setup. It looks at baseSpeed,
 * maxCooldown and the fixedTable of computer speed caps. The test switches between difficulty 1
 * and 2 on the first track.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DifficultyTest {
    @Test
    public void difficultyChangesTheFuelPerLapAndTheComputerCarsSpeedCaps() throws Exception {
        Phone.toMainMenu();
        Phone.freeze();
        int lap = 42; // the first track's circuit
        assertEquals(1, Phone.num("difficulty"));
        Phone.toFuelBox(1, 0, 0, 0);
        // At difficulty 1: 42 + 42 / 4 = 42 + 10 = 52. maxCooldown is three times that, 156.
        assertEquals(lap + lap / 4, Phone.num("baseSpeed"));
        assertEquals(3 * (lap + lap / 4), Phone.num("maxCooldown"));
        assertArrayEquals(new int[] {2977, 2081, 2674, 2372}, (int[]) Phone.get("fixedTable"));
        // back to the menu, Difficulty (fourth row below Play) switches to 2
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("race", () -> Phone.state() == 4, 500);
        Phone.tap(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.framesUntil("main menu", () -> Phone.state() == 1, 100);
        // Three downs from Play reach Difficulty. Each FIRE toggles it, 1 to 2 and 2 to 1.
        Phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, Phone.num("difficulty"));
        Phone.tap(Phone.FIRE);
        assertEquals(1, Phone.num("difficulty"));
        Phone.tap(Phone.FIRE);
        // Three ups put the cursor back on Play, since toFuelBox begins with FIRE on the current
        // row.
        Phone.tap(Phone.UP, Phone.UP, Phone.UP);
        Phone.toFuelBox(1, 0, 0, 0);
        assertEquals(lap, Phone.num("baseSpeed"));
        assertArrayEquals(new int[] {2977, 2197, 2523, 2232}, (int[]) Phone.get("fixedTable"));
    }
}
