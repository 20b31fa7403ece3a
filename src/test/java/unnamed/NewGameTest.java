/*
 * FIRE on entry 0 enters the intro (mode 10). Once its text has scrolled, SOFT2 jumps to mode 56
 * and then 58, where the camera must pan left and down before SOFT2 skips to play on level 0 with
 * 500 hp.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The intro scrolls and F2 skips it, the loading screen, the pan and F2 skipping it, play. */
public class NewGameTest {
    @Test
    public void introLoadingPanThenPlay() {
        GameCanvas canvas = Game.toMenu();
        Game.press(Game.FIRE);
        Game.waitMode(10, 2000);
        Game.waitFor("the intro to scroll", 5000, () -> Game.getInt("dialogScroll") > 0);
        Game.press(Game.SOFT2);
        Game.waitMode(56, 2000);
        Game.waitMode(58, 5000);
        // Copied to locals because the lambda below can only capture effectively final values.
        int cameraX = GameCanvas.cameraX;
        int cameraY = GameCanvas.cameraY;
        Game.waitFor("the pan", 5000, () -> GameCanvas.cameraX < cameraX && GameCanvas.cameraY > cameraY);
        Game.press(Game.SOFT2);
        Game.waitMode(34, 2000);
        assertEquals(0, GameCanvas.levelId);
        assertEquals(500, canvas.heroHp);
        assertTrue(Game.sprites()[0] != null);
        int x = canvas.heroX;
        Game.press(Game.RIGHT);
        assertTrue(canvas.heroX > x);
    }
}
