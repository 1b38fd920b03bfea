import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void midletStartsItsGameThreadAndReachesTheMainMenu() throws Exception {
        Phone.start("memory");
        assertTrue(((Thread) Phone.get("gameThread")).isAlive());
        Phone.toMainMenu();
        assertEquals(1, Phone.state());
        // the left soft key on the sound prompt turned the music on
        assertTrue((Boolean) Phone.get("needsRedraw"));
    }
}
