package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the title, then the splash, then the main menu. */
public class StartTest {
    @Test
    public void titleThenSplashThenMainMenu() {
        GameCanvas canvas = Game.start();
        assertEquals(1, canvas.mode);
        Game.waitMode(11, 10000);
        Game.waitMode(46, 10000);
        assertEquals(0, Game.getInt("menuCursor"));
    }
}
