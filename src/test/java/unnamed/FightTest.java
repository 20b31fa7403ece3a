/*
 * Loads level 0 with 500 hp, walks right into the nearest enemy until it strikes, then defeats it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An enemy chases, strikes and knocks the hero back; the hero's attacks defeat it. */
public class FightTest {
    @Test
    public void enemyStrikesAndKnocksBackThenFalls() {
        GameCanvas canvas = Game.play(0, 1, 500, 0);
        Sprite enemy = Game.nearest();
        int enemyX = enemy.x;
        Game.holdUntil(Game.RIGHT, "the enemy's strike", () -> canvas.playerState == 6);
        // The enemy started east of the hero and walked west to meet it.
        assertTrue(enemy.x < enemyX);
        assertEquals(42, canvas.hitKind);
        int struckAt = canvas.heroX;
        Game.waitFor("the knock-back to end", 2000, () -> canvas.playerState == 0);
        assertTrue(canvas.heroX < struckAt);
        // The strike and its knock-back cost 12 hp in all, 4 and 8.
        assertEquals(500 - 4 - 8, canvas.heroHp);
        Game.defeat(enemy);
        assertEquals(enemy.scoreValue, Game.getInt("score"));
    }
}
