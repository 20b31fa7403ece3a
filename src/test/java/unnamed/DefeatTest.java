/*
 * Loads level 0 with 500 hp and defeats enemies nearest first, checking each one's drop and the
 * running score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each defeat adds its score and applies its drop. On level 0 the row of enemies east of
 * the arrival carries the speed buff, the heal, nothing, then (fourth kill) the skill pickup;
 * the enemy by the entrance carries the attack buff.
 */
public class DefeatTest {
    @Test
    public void scoreRisesAndEachDropDoesItsWork() {
        GameCanvas canvas = Game.play(0, 1, 500, 0);
        int score = 0;
        Sprite enemy = Game.nearest();
        assertEquals(1, enemy.pickupType);
        Game.defeat(enemy);
        score += enemy.scoreValue;
        assertEquals(score, Game.getInt("score"));
        assertEquals(1, canvas.activeBuff);
        // The speed buff sets heroSpeed to 6.
        assertEquals(6, Game.getInt("heroSpeed"));

        enemy = Game.nearest();
        assertEquals(2, enemy.pickupType);
        // fight rather than defeat, so the heal can be caught while the hero is in state 4.
        Game.fight(enemy, Game.FIRE);
        Game.waitFor("the heal", 5000, () -> canvas.playerState == 4);
        int hp = canvas.heroHp;
        Game.waitFor("the heal to end", 5000, () -> canvas.playerState != 4);
        // The heal adds 30% of maxHp, capped at maxHp: with maxHp 500 and hp 400, 400 + 150 gives
        // 500.
        assertEquals(Math.min(canvas.maxHp, hp + canvas.maxHp * 3 / 10), canvas.heroHp);
        score += enemy.scoreValue;

        enemy = Game.nearest();
        Game.defeat(enemy);
        score += enemy.scoreValue;
        assertEquals(score, Game.getInt("score"));

        enemy = Game.nearest();
        Game.defeat(enemy);
        // The fourth kill's drop becomes the skill pickup, whatever its frame gave.
        assertEquals(3, enemy.pickupType);
        assertEquals(1, canvas.skillsFound);
        score += enemy.scoreValue;

        // Waits for the speed buff to lapse before the attack buff is taken, so activeBuff can
        // then be checked as 2.
        Game.waitFor("the speed buff to end", 10000, () -> canvas.activeBuff == 0);
        enemy = Game.nearest();
        assertEquals(0, enemy.pickupType);
        Game.defeat(enemy);
        score += enemy.scoreValue;
        assertEquals(2, canvas.activeBuff);
        // heroAttack is 150 under the attack buff.
        assertEquals(150, canvas.heroAttack);
        assertEquals(score, Game.getInt("score"));
        assertTrue(score > 400);
    }
}
