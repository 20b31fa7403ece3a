/*
 * Loads level 3, walks to the east edge and down into the entrance, steps through its dialog, and
 * checks that the way on to level 4 opens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 3's entrance plays its dialog page by page, then play resumes and leads on. */
public class EntranceDialogTest {
    @Test
    public void entranceDialogTypesPagesAndOpensTheWay() {
        GameCanvas canvas = Game.play(3, 1, 500, 0);
        Game.holdUntil(Game.RIGHT, "the east edge", () -> canvas.heroX == 464);
        Game.holdUntil(Game.DOWN, "the entrance's dialog", () -> !canvas.inGame);
        // Stage 10: levels 0 to 2 have 2 + 4 + 2 flags, then comes flag 2.
        assertEquals(10, canvas.stage);
        assertTrue(Game.getBoolean("dialogActive"));
        Game.press(Game.FIRE);
        // A key while a page is still typing does not turn it.
        assertEquals(1, Game.getInt("pageIndex"));
        int pages = Game.readDialog();
        assertTrue(pages >= GameData.dialogScripts[10].length);
        assertTrue(canvas.entranceOpen[3]);
        assertTrue(canvas.storyFlags[3][2]);
        // Once mode 7 is reached, levelIndex is 4.
        Game.waitMode(7, 2000);
        assertEquals(4, canvas.levelIndex);
        // Level 4's entrance flag is not yet set on arrival.
        assertFalse(canvas.storyFlags[4][2]);
    }
}
