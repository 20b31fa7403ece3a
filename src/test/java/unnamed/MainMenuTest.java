/*
 * Walks the main-menu cursor left from 0 (wrapping to 5), right (wrapping back to 0) and on
 * through 1 to 4; the key '5' then selects the current entry, entering mode 54.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Six entries, Left and Right wrap, fire or 5 selects. */
public class MainMenuTest {
    @Test
    public void leftAndRightWrapOverSixEntriesAndFiveSelects() {
        Game.toMenu();
        Game.press(Game.LEFT);
        assertEquals(5, Game.getInt("menuCursor"));
        Game.press(Game.RIGHT);
        assertEquals(0, Game.getInt("menuCursor"));
        for (int i = 1; i <= 4; ++i) {
            Game.press(Game.RIGHT);
            assertEquals(i, Game.getInt("menuCursor"));
        }
        Game.press('5');
        Game.waitMode(54, 2000);
    }
}
