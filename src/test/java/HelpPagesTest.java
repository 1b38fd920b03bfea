import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpPagesTest {
    static void readPage(int item, int state, int banner) throws Exception {
        while (Phone.num("subState") != item) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
        assertEquals(state, Phone.state());
        Phone.render();
        // more text than the page holds: the down arrow, and down scrolls by a line
        assertEquals(0, Phone.num("fadePhase"));
        int lines = 0;
        while (Phone.num("fadePhase") == 0 && lines < 200) {
            Phone.tap(Phone.DOWN);
            Phone.render();
            lines++;
        }
        assertEquals(1, Phone.num("fadePhase"));
        assertEquals(lines, Phone.num("subState"));
        // at the end down does nothing more, up goes back
        Phone.tap(Phone.DOWN);
        assertEquals(lines, Phone.num("subState"));
        Phone.tap(Phone.UP);
        assertEquals(lines - 1, Phone.num("subState"));
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("main menu", () -> Phone.state() == 1, 50);
        assertEquals(item, Phone.num("subState"));
    }

    @Test
    public void helpAndAboutPagesScrollAndReturnToTheMenu() throws Exception {
        Phone.toMainMenu();
        Phone.freeze();
        readPage(5, 11, 3);
        readPage(6, 18, 8);
    }
}
