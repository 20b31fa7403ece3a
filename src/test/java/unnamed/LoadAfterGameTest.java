/*
 * Plays level 1 at levelCount 3 with only 10 hp, walks back to level 0 where the game is lost,
 * then loads from the main menu and checks that levelCount 3, maxHp 550 and scoreGoal 3300 come
 * back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Load after a lost game rebuilds maxHp and the score goal from the saved levelCount. */
public class LoadAfterGameTest {
    @Test
    public void loadAfterAGameGivesTheSavedLevelsValues() {
        GameCanvas canvas = Game.play(1, 3, 10, 3000);
        assertEquals(550, canvas.maxHp);
        assertEquals(3300, Game.getInt("scoreGoal"));
        // Back through level 1's exit, which saves the record, to level 0's entrance, where
        // an enemy ends the game.
        Game.holdUntil(Game.RIGHT, "off the exit", () -> canvas.heroX >= 12);
        // Stepping off first matters: only walking back onto the exit starts the transition (mode
        // 7).
        Game.holdUntil(Game.LEFT, "the exit", () -> canvas.mode == 7);
        Game.waitMode(34, 5000);
        assertEquals(0, GameCanvas.levelId);
        // With 10 hp the hero does not last long on level 0; the long waits cover mode 36 and the
        // return to the main menu (46) after the game ends.
        Game.waitMode(36, 15000);
        Game.waitMode(46, 15000);
        Game.press(Game.FIRE);
        Game.waitMode(34, 20000);
        assertEquals(3, canvas.levelCount);
        assertEquals(550, canvas.maxHp);
        assertEquals(3300, Game.getInt("scoreGoal"));
    }
}
