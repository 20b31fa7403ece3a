/*
 * Starts level 0 with score 990 so one kill crosses the goal, then checks the level-2 values:
 * maxHp 525, heroAttack 105 and scoreGoal 2100.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Passing the score goal raises maxHp, attack power and the goal. */
public class LevelUpTest {
    @Test
    public void passingTheGoalLevelsUp() {
        GameCanvas canvas = Game.play(0, 1, 500, 990);
        Game.defeat(Game.nearest());
        Game.waitFor("the level-up", 2000, () -> canvas.levelCount == 2);
        assertEquals(525, canvas.maxHp);
        assertEquals(105, canvas.heroAttack);
        assertEquals(2100, Game.getInt("scoreGoal"));
    }
}
