import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsMenuTest {
    @Test
    public void theKeySequenceInThePauseMenuOpensTheOptionsAndTheRaceHonoursThem() throws Exception {
        Phone.toMainMenu();
        Phone.freeze();
        PauseMenuTest.toRace();
        Phone.drive(2000, 60);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(2, Phone.state());
        // a wrong key starts the sequence again
        Phone.tap(Phone.LEFT, Phone.KEY_7, Phone.KEY_9);
        assertEquals(0, Phone.num("cheatIndex"));
        Phone.tap(Phone.LEFT, Phone.KEY_7, Phone.KEY_3, Phone.RIGHT, Phone.KEY_3);
        assertEquals(12, Phone.state());
        int lap = ((byte[]) Phone.get("lapCounters"))[0];
        String[] flags = {"bonusActive", "enemiesActive", "gridOn", "drawHud", "drawOverlay", "labelsOn"};
        boolean[] before = new boolean[flags.length];
        for (int i = 0; i < flags.length; i++) {
            before[i] = (Boolean) Phone.get(flags[i]);
        }
        Phone.tap(Phone.DOWN, Phone.FIRE);
        assertEquals(lap + 1, ((byte[]) Phone.get("lapCounters"))[0]);
        for (int i = 0; i < flags.length; i++) {
            Phone.tap(Phone.DOWN, Phone.FIRE);
            assertEquals(flags[i], !before[i], Phone.get(flags[i]));
            Phone.render();
        }
        assertTrue((Boolean) Phone.get("audioReady"));
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(4, Phone.state());
        // the route lines and contact points are painted over the race
        Phone.render();
        // no enemies: the computer cars roll to a stop; with the bonus car 0 ignores the crashes
        // in curves (grid) and the other cars, and runs fast without fuel
        ((int[]) Phone.get("cooldowns"))[0] = 0;
        byte[] mode = (byte[]) Phone.get("entityMode");
        int[] speed = (int[]) Phone.get("pieceSpeed");
        int top = 0;
        for (int i = 0; i < 600 && Phone.state() == 4; i++) {
            Phone.hold(Phone.FIRE);
            Phone.frames(1);
            assertFalse(mode[0] == 1);
            top = Math.max(top, speed[0]);
        }
        assertTrue(top > 1488);
        assertEquals(0, speed[1]);
    }
}
