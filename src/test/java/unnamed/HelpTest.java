/*
 * Visits every Help page, checking scrolling and F2, then opens About to check that no F2 carries
 * over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The four help pages open, scroll where longer than four lines, and F2 goes back; the F2
 * that leaves Help does not close the next page that F2 leaves.
 */
public class HelpTest {
    @Test
    public void eachPageOpensScrollsAndGoesBack() {
        Game.toMenu();
        for (int i = 0; i < 3; ++i) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        // The Help page list is mode 48 and its pages are modes 49 to 52; Down in the list picks
        // the next page.
        Game.waitMode(48, 2000);
        for (int page = 0; page < 4; ++page) {
            Game.press(Game.FIRE);
            Game.waitMode(49 + page, 2000);
            int lines = Game.getInt("lineTotal");
            Game.press(Game.DOWN);
            // A page of four lines or fewer does not scroll.
            assertEquals(lines > 4 ? 1 : 0, Game.getInt("scrollOffset"));
            Game.press(Game.UP);
            assertEquals(0, Game.getInt("scrollOffset"));
            Game.press(Game.SOFT2);
            Game.waitMode(48, 2000);
            Game.press(Game.DOWN);
        }
        Game.press(Game.SOFT2);
        Game.waitMode(46, 2000);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.waitMode(54, 2000);
        // Gives any left-over F2 300 ms to act; About must still be open afterwards.
        Game.sleep(300);
        assertEquals(54, Game.getInt("mode"));
    }
}
