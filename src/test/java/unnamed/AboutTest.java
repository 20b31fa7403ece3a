/*
 * Opens About from the main menu, scrolls past its end and back one line, then leaves it with F2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The About list scrolls with Up and Down and F2 goes back. */
public class AboutTest {
    @Test
    public void scrollsAndGoesBack() {
        Game.toMenu();
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.waitMode(54, 2000);
        // Down stops at the length minus 4 however often it is pressed.
        int last = GameData.menuLabels.length - 4;
        for (int i = 0; i < last + 2; ++i) {
            Game.press(Game.DOWN);
        }
        assertEquals(last, Game.getInt("scrollOffset"));
        Game.press(Game.UP);
        assertEquals(last - 1, Game.getInt("scrollOffset"));
        Game.press(Game.SOFT2);
        Game.waitMode(46, 2000);
    }
}
