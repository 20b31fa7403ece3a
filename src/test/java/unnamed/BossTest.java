/*
 * Loads level 1 with 999 hp, fights the boss with Fire, reads its dialog and checks its flags and
 * score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level-1 boss's defeat plays its dialog and opens the way on. */
public class BossTest {
    @Test
    public void bossDefeatOpensTheWayOn() {
        GameCanvas canvas = Game.play(1, 30, 999, 0);
        Sprite boss = Game.sprite(7);
        assertFalse(canvas.entranceOpen[1]);
        Game.fight(boss, Game.FIRE);
        Game.readDialog();
        // Stage 5: level 0's two flags, then flag 3.
        assertEquals(5, canvas.stage);
        Game.waitFor("the boss to be counted", 5000, () -> boss.state == 15);
        assertTrue(canvas.entranceOpen[1]);
        assertTrue(canvas.storyFlags[1][3]);
        assertFalse(canvas.bossAlive[1]);
        // The save began at score 0, so the boss's score is the only one counted.
        assertEquals(boss.scoreValue, Game.getInt("score"));
    }
}
