/*
 * Walks down on level 3 into the story character, which stops play at stage 8. readDialog must
 * read at least scripts 8 and 9 together, after which the stage is 9, flags 0 and 1 are set, the
 * character leaves and, half a second on, play resumes with the entrance still closed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Touching level 3's story character plays its dialogs (stages 8 and 9) and sets its
 * flags; the entrance's flag [3][2] is left to GameCanvas.
 */
public class StoryTest {
    @Test
    public void storyCharacterPlaysItsDialogsAndLeavesTheReservedFlag() {
        GameCanvas canvas = Game.play(3, 1, 500, 0);
        Game.holdUntil(Game.DOWN, "the story character", () -> !canvas.inGame);
        assertEquals(8, canvas.stage);
        // Still touching, the character goes on to its next dialog at once.
        assertTrue(Game.readDialog() >= GameData.dialogScripts[8].length + GameData.dialogScripts[9].length);
        assertEquals(9, canvas.stage);
        assertArrayEquals(new boolean[]{true, true, false}, canvas.storyFlags[3]);
        Game.waitFor("the character's level to be done", 2000, () -> !canvas.characterPresent[3]);
        assertFalse(canvas.entranceOpen[3]);
        Game.sleep(500);
        assertTrue(canvas.inGame);
    }
}
