/*
 * Plays level 7 at levelCount 30 with 999 hp so the hero outlasts the boss fight; after the
 * dialog, stage 21 and flag [7][2] are set, mode 35 shows, then the main menu with cursor 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level-7 boss's defeat plays its dialog, shows "Game Win！", then the main menu. */
public class WinTest {
    @Test
    public void lastBossDefeatWinsTheGame() {
        GameCanvas canvas = Game.play(7, 30, 999, 0);
        Sprite boss = Game.sprite(7);
        Game.fight(boss, Game.FIRE);
        Game.readDialog();
        assertEquals(21, canvas.stage);
        assertTrue(canvas.storyFlags[7][2]);
        Game.waitMode(35, 5000);
        Game.waitMode(46, 15000);
        assertEquals(0, Game.getInt("menuCursor"));
    }
}
