/*
 * Moves the menu cursor to entry 1, Load, and presses FIRE; half a second later the mode is still
 * 46 and the cursor unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With no save, Load stays in the main menu. */
public class LoadWithoutSaveTest {
    @Test
    public void loadDoesNothing() {
        GameCanvas canvas = Game.toMenu();
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.sleep(500);
        assertEquals(46, canvas.mode);
        assertEquals(1, Game.getInt("menuCursor"));
    }
}
