/*
 * Saves by travelling from level 2 into level 3, then lets the story character change flags, and
 * checks that loading, first through the in-game menu and then from the main menu, brings back the
 * saved state each time.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The record a transition saves loads from the in-game menu and from the main menu. */
public class SaveLoadTest {
    @Test
    public void savedRecordLoadsFromBothMenus() {
        GameCanvas canvas = Game.play(2, 3, 321, 2345);
        Game.holdUntil(Game.DOWN, "the entrance's row", () -> canvas.heroY >= 12);
        Game.holdUntil(Game.RIGHT, "the entrance", () -> canvas.mode == 7);
        Game.waitMode(34, 5000);
        // Level 3's story character sets flags after the save.
        Game.holdUntil(Game.DOWN, "the story character", () -> !canvas.inGame);
        Game.readDialog();
        assertTrue(canvas.storyFlags[3][0]);

        // In-game menu entry 1 loads the record; entry 4 below leads to the main menu (mode 46).
        Game.inGameMenu(1);
        Game.waitMode(34, 5000);
        assertLoaded(canvas);

        Game.inGameMenu(4);
        Game.waitMode(46, 2000);
        Game.load();
        assertLoaded(canvas);
    }

    /**
     * Level 3, the arrival point (64, 32) and the values given to play are what the transition
     * saved; all-false storyFlags[3] shows the later dialog was undone.
     */
    private static void assertLoaded(GameCanvas canvas) {
        assertEquals(3, GameCanvas.levelId);
        assertEquals(64, canvas.heroX);
        assertEquals(32, canvas.heroY);
        assertEquals(3, canvas.levelCount);
        assertEquals(321, canvas.heroHp);
        assertEquals(2345, Game.getInt("score"));
        assertArrayEquals(new boolean[3], canvas.storyFlags[3]);
        assertTrue(canvas.characterPresent[3]);
    }
}
