/*
 * Four kills on level 0 drop the skill pickup; after playerState 2 and skillReady[0], key '1'
 * attacks the nearest enemy, and slot 0 must then charge past 5, no longer ready, with the enemy's
 * state at 14 or more.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fourth kill drops a skill pickup that flies to its HUD slot; the ready skill's key
 * plays it and hurts the enemy in its line; then the slot recharges.
 */
public class SkillTest {
    @Test
    public void pickupFliesToTheHudThenTheSkillHurtsAndRecharges() {
        GameCanvas canvas = Game.play(0, 1, 500, 0);
        for (int i = 0; i < 4; ++i) {
            Game.defeat(Game.nearest());
        }
        Game.waitFor("the icon's flight to the HUD", 5000, () -> canvas.playerState == 2);
        // Fetched once; the lambdas below keep reading these arrays, so they see changes the game
        // makes in them.
        boolean[] ready = (boolean[]) Game.get(canvas, "skillReady");
        Game.waitFor("the ready slot", 5000, () -> ready[0]);
        Sprite enemy = Game.nearest();
        Game.fight(enemy, '1');
        boolean[] charging = (boolean[]) Game.get(canvas, "skillCharging");
        long[] charge = (long[]) Game.get(canvas, "skillCharge");
        Game.waitFor("the slot to recharge", 5000, () -> charging[0] && charge[0] > 5);
        assertFalse(ready[0]);
        assertTrue(enemy.state >= 14);
    }
}
