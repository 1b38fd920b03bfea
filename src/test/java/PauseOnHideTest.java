/*
 * hideNotify sends the game to state 19, where stepped frames leave it. showNotify returns it to
 * the main menu, or from a race to the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseOnHideTest {
    @Test
    public void hidingPausesAndDropsHeldKeysAndShowingResumes() throws Exception {
        Phone.toMainMenu();
        Phone.freeze();
        // showing without a pause before changes nothing
        Phone.screen().showNotify();
        assertEquals(1, Phone.state());
        Phone.screen().hideNotify();
        assertEquals(19, Phone.state());
        Phone.frames(5);
        assertEquals(19, Phone.state());
        Phone.screen().showNotify();
        assertEquals(1, Phone.state());
        // a race goes to its pause menu, and the key held while hidden is dropped
        PauseMenuTest.toRace();
        // FIRE is held for three frames before hiding. The hide clears carFlags[4] and key state
        // 4. Command 20, the value an unmapped key gives in KeysAndTextTest, shows the held key is
        // not acted on after showing.
        Phone.hold(Phone.FIRE);
        Phone.frames(3);
        Phone.screen().hideNotify();
        assertEquals(19, Phone.state());
        assertFalse(((boolean[]) Phone.get("carFlags"))[4]);
        assertEquals(0, Phone.call("getKeyState", new Class<?>[] {int.class}, 4));
        Phone.screen().showNotify();
        assertEquals(2, Phone.state());
        Phone.frames(1);
        assertEquals(20, Phone.num("command"));
        Phone.release(Phone.FIRE);
    }
}
