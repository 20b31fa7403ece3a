/*
 * Loads level 0 with 1 hp and walks right until an enemy's strike ends the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hp below 0 ends in Game Over, then the main menu opens on Load. */
public class GameOverTest {
    @Test
    public void hpBelowZeroEndsTheGame() {
        GameCanvas canvas = Game.play(0, 1, 1, 0);
        Game.holdUntil(Game.RIGHT, "game over", () -> canvas.mode == 36);
        Game.waitMode(46, 15000);
        // menuCursor 1 is Load.
        assertEquals(1, Game.getInt("menuCursor"));
    }
}
