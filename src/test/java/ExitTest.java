import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitShowsTheLastImageEndsTheMidletAndKeepsTheBestLap() throws Exception {
        Phone.toMainMenu();
        Phone.freeze();
        // a time trial lap on the first track makes a record; then quit to the menu
        Phone.toFuelBox(0, 0, 0, 0);
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("race", () -> Phone.state() == 4, 500);
        Phone.drive(2000, 20000, () -> (Boolean) Phone.get("animating"));
        int best = Phone.num("bestScore");
        Phone.tap(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.framesUntil("main menu", () -> Phone.state() == 1, 100);
        // Exit: the last image, then the game loop ends and the MIDlet is destroyed
        Phone.tap(Phone.UP, Phone.FIRE);
        assertEquals(17, Phone.state());
        assertNotNull(Phone.get("backgroundImage"));
        Phone.frames(60);
        assertTrue((Boolean) Phone.get("running"));
        Phone.framesUntil("the end of the game loop", () -> !(Boolean) Phone.get("running"), 20);
        Phone.waitFor("the game thread to end", () -> !((Thread) Phone.get("gameThread")).isAlive(), 5000);
        assertNull(Phone.get("saveData"));
        assertNull(Phone.get("musicPlayers"));
        // the record store holds what the next start reads
        Phone.call("openSaveStore");
        byte[] save = (byte[]) Phone.get("saveData");
        assertEquals(435, save.length);
        assertEquals(best, Phone.call("readInt", new Class<?>[] {byte[].class, int.class}, save, 395));
    }
}
