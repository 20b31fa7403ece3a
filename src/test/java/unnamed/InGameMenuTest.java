package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: F1 opens the in-game menu; Continue returns to the same place; Main menu leaves. */
public class InGameMenuTest {
    @Test
    public void continueAndMainMenu() {
        GameCanvas canvas = Game.play(2, 1, 500, 0);
        Game.holdUntil(Game.RIGHT, "a few steps", () -> canvas.heroX >= 100);
        int x = canvas.heroX;
        Game.press(Game.SOFT1);
        Game.waitMode(47, 3000);
        Game.press(Game.FIRE);
        Game.waitMode(34, 5000);
        assertEquals(x, canvas.heroX);
        assertEquals(0, canvas.heroY);
        assertEquals(2, GameCanvas.levelId);

        Game.press(Game.SOFT1);
        Game.waitMode(47, 3000);
        for (int i = 0; i < 4; ++i) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitMode(46, 2000);
    }
}
