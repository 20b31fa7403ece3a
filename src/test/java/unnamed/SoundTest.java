/*
 * Entry 2 opens mode 53; DOWN then FIRE turns sound off and UP then FIRE turns it on, each time
 * returning to the main menu (46).
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Sound entry turns the music off, then on. */
public class SoundTest {
    @Test
    public void offThenOn() {
        Game.toMenu();
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitMode(53, 2000);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitMode(46, 2000);
        assertFalse(Game.getBoolean("soundEnabled"));
        // The test relies on the menu coming back with the cursor on 0, so two RIGHTs reach entry
        // 2 again.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitMode(53, 2000);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitMode(46, 2000);
        assertTrue(Game.getBoolean("soundEnabled"));
    }
}
