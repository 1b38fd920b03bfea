/*
 * Plays a championship through all ten tracks with the game loop frozen and stepped by the test.
 * Mode row 2 in toFuelBox skips the racer-count and track lists. finishRace starts each race from
 * the fuel box, drives car 0 to the results and taps on to the standings. After the first track,
 * the test quits through the pause menu and checks that Continue brings back the same track,
 * points and car table. It then races the other nine tracks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChampionshipTest {
    static void finishRace() throws Exception {
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("race", () -> Phone.state() == 4, 500);
        Phone.drive(2000, 40000);
        // The drive is capped at 40000 frames, and the results state must follow within 3000 more.
        Phone.framesUntil("results", () -> Phone.state() == 10, 3000);
        Phone.tap(Phone.FIRE, Phone.FIRE);
        assertEquals("standings after the race", 2, Phone.num("fadePhase"));
    }

    static int[] points() throws Exception {
        // The copy is needed because the game keeps writing into this same array; without it,
        // assertArrayEquals would compare the array with itself.
        return ((int[]) Phone.get("itemValues")).clone();
    }

    @Test
    public void championshipRunsOverTheTenTracksAndResumesFromTheMenu() throws Exception {
        Phone.toMainMenu();
        Phone.freeze();
        // This is a reference to the game's own array, so later reads of save[380] see what the
        // game writes into it.
        byte[] save = (byte[]) Phone.get("saveData");
        Phone.toFuelBox(2, 1, 0, 0);
        assertEquals(0, Phone.num("activeSlot"));
        assertEquals(6, Phone.num("activeIndex"));
        finishRace();
        int[] points = points();
        int sum = 0;
        for (int p : points) {
            sum += p;
        }
        // After one race the points in the table add up to 54.
        assertEquals(14 + 12 + 10 + 8 + 6 + 4, sum);
        // the next track is loaded and the progress stored
        Phone.tap(Phone.FIRE);
        assertEquals(13, Phone.state());
        assertEquals(1, Phone.num("activeSlot"));
        // Byte 380 is 1 while a championship is in progress and goes back to 0 after the tenth
        // track.
        assertEquals(1, save[380]);
        byte[] cars = ((byte[]) Phone.get("indexTable")).clone();
        // quit from the pause menu, then Continue resumes track 2 with the points and cars
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("race", () -> Phone.state() == 4, 500);
        Phone.tap(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.framesUntil("main menu", () -> Phone.state() == 1, 100);
        // MenusTest reads -1 here when Continue is hidden. With subState 0, the next FIRE picks
        // Continue.
        assertEquals(159, ((int[]) Phone.get("angleTable"))[0]);
        assertEquals(0, Phone.num("subState"));
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("fuel box", () -> Phone.state() == 13 && Phone.num("lastDirection") == 0, 300);
        assertEquals(1, Phone.num("activeSlot"));
        assertArrayEquals(points, points());
        assertArrayEquals(cars, (byte[]) Phone.get("indexTable"));
        // Each pass finishes a race, and its FIRE loads the next track. After the tenth track that
        // FIRE shows the final standings (fadePhase 3) instead.
        for (int track = 1; track < 10; track++) {
            assertEquals(track, Phone.num("activeSlot"));
            finishRace();
            Phone.tap(Phone.FIRE);
        }
        // after the tenth track: the final standings, then the menu without Continue
        assertEquals(10, Phone.state());
        assertEquals(3, Phone.num("fadePhase"));
        assertEquals(0, save[380]);
        Phone.tap(Phone.FIRE);
        assertEquals(1, Phone.state());
        assertEquals(-1, ((int[]) Phone.get("angleTable"))[0]);
    }
}
