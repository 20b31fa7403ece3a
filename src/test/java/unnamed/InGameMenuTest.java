/*
 * Loads level 2, walks right, then tries the in-game menu's Continue and Main menu entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** F1 opens the in-game menu; Continue returns to the same place; Main menu leaves. */
public class InGameMenuTest {
    @Test
    public void continueAndMainMenu() {
        GameCanvas canvas = Game.play(2, 1, 500, 0);
        Game.holdUntil(Game.RIGHT, "a few steps", () -> canvas.heroX >= 100);
        int x = canvas.heroX;
        Game.inGameMenu(0);
        Game.waitMode(34, 5000);
        // Continue keeps the hero's place; heroY stays 0 from level 2's arrival.
        assertEquals(x, canvas.heroX);
        assertEquals(0, canvas.heroY);
        assertEquals(2, GameCanvas.levelId);

        Game.inGameMenu(4);
        Game.waitMode(46, 2000);
    }
}
