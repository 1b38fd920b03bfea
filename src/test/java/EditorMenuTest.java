import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EditorMenuTest {
    @Test
    public void editorMenuHelpExitDialogAndDeletingASlot() throws Exception {
        Phone.toMainMenu();
        Phone.freeze();
        byte[] save = (byte[]) Phone.get("saveData");
        EditorTest.openFirstSlot();
        // help: the editor's own page, and back to the same map
        CustomTrackTest.place(new int[] {6, 8, 0, 0});
        Phone.tap(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(11, Phone.state());
        assertEquals(5, Phone.num("difficulty3"));
        Phone.tap(Phone.FIRE);
        assertEquals(3, Phone.state());
        assertEquals(0, Phone.cell(6, 8, 0));
        // back to editing from the menu
        Phone.tap(Phone.SOFT_RIGHT, Phone.FIRE);
        assertEquals(0, Phone.num("difficulty3"));
        // exit with changes: the not-saved dialog; its left soft key goes to the name entry
        Phone.tap(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
        assertEquals(1, Phone.num("lastActionCode"));
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(8, Phone.num("lastActionCode"));
        Phone.tap(Phone.SOFT_LEFT);
        // a track with no way round is stored but not listed
        assertEquals(6, Phone.num("lastActionCode"));
        assertEquals(-1, save[0]);
        // then "saved", and the exit goes on to the main menu
        Phone.tap(Phone.FIRE);
        assertEquals(2, Phone.num("lastActionCode"));
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("main menu", () -> Phone.state() == 1, 50);
        // the slot list: the right soft key on the stored slot opens the popup, its second entry deletes
        Phone.tap(Phone.DOWN, Phone.FIRE);
        Phone.framesUntil("slot list", () -> Phone.state() == 5, 50);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.num("subState"));
        Phone.tap(Phone.DOWN, Phone.FIRE);
        assertEquals(1, Phone.num("subState"));
        assertEquals(0, save[0]);
        assertEquals(Integer.MAX_VALUE, Phone.call("readInt", new Class<?>[] {byte[].class, int.class}, save, 5));
        // the record keeps its id and now holds no track: the slot opens empty
        int id = (Integer) Phone.call("readInt", new Class<?>[] {byte[].class, int.class}, save, 1);
        assertTrue(id > 0);
        Phone.tap(Phone.FIRE);
        Phone.framesUntil("editor", () -> Phone.state() == 3, 50);
        assertEquals(255, Phone.cell(6, 8, 0));
        // a name of all ten letters is stored; the name entry opens on it again at its last letter
        Phone.tap(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        for (int i = 0; i < 9; i++) {
            Phone.tap(Phone.FIRE);
        }
        Phone.tap(Phone.SOFT_LEFT, Phone.FIRE, Phone.FIRE);
        assertEquals(24, save[18]);
        Phone.tap(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(8, Phone.num("lastActionCode"));
        assertEquals(9, Phone.num("cursorCell"));
    }
}
