import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start and the main menu. */
public class MenusTest {
    @Test
    public void logosEndOnTheirOwnAndTheRightSoftKeyStartsWithoutMusic() throws Exception {
        Phone.start("memory");
        Phone.waitFor("the logos", () -> Phone.state() == 0, 20000);
        Phone.freeze();
        assertEquals(0, Phone.num("fadePhase"));
        Phone.frames(80);
        assertEquals(1, Phone.num("fadePhase"));
        Phone.frames(80);
        assertEquals(2, Phone.num("fadePhase"));
        Phone.frames(80);
        assertEquals(3, Phone.num("fadePhase"));
        // the prompt: the arrows swap the answer, the right soft key answers no
        assertTrue((Boolean) Phone.get("needsRedraw"));
        Phone.tap(Phone.LEFT);
        assertFalse((Boolean) Phone.get("needsRedraw"));
        Phone.tap(Phone.RIGHT);
        assertTrue((Boolean) Phone.get("needsRedraw"));
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.state());
        assertFalse((Boolean) Phone.get("needsRedraw"));

        // main menu: Play first, Continue hidden, up wraps to Exit
        assertEquals(1, Phone.num("subState"));
        assertEquals(-1, ((int[]) Phone.get("angleTable"))[0]);
        Phone.tap(Phone.UP);
        assertEquals(7, Phone.num("subState"));
        // down from Exit wraps past the hidden Continue to Play
        Phone.tap(Phone.DOWN);
        assertEquals(1, Phone.num("subState"));
        Phone.tap(Phone.DOWN, Phone.DOWN);
        assertEquals(3, Phone.num("subState"));
        // sound on, then off again
        Phone.tap(Phone.FIRE);
        assertTrue((Boolean) Phone.get("needsRedraw"));
        Phone.tap(Phone.FIRE);
        assertFalse((Boolean) Phone.get("needsRedraw"));
        // the car wanders over the menu, which is painted every frame
        Phone.frames(61);
        assertEquals(1, Phone.num("wanderState"));
        int x = Phone.num("wanderX"), y = Phone.num("wanderY");
        Phone.render();
        Phone.frames(1);
        assertTrue(Phone.num("wanderX") != x && Phone.num("wanderY") != y);
        assertTrue((Boolean) Phone.get("needsRedraw2"));
    }
}
