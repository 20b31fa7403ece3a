/*
 * On level 2 walks into the entrance to level 3 and checks that the saved record names level 3. It
 * then walks back through level 3's exit to level 2's arrival point (384, 16), goes on to level 1,
 * and shows that its closed entrance leads nowhere.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * An entrance leads on when its level's entrance is open and not otherwise, an exit leads
 * back; the wipe shows the level's name and the transition writes the save record.
 */
public class TravelTest {
    @Test
    public void entrancesAndExitsLeadOnAndBack() throws IOException {
        GameCanvas canvas = Game.play(2, 1, 500, 0);
        Game.holdUntil(Game.DOWN, "the entrance's row", () -> canvas.heroY >= 12);
        Game.holdUntil(Game.RIGHT, "the wipe", () -> canvas.mode == 7);
        // levelIndex already names the destination while the wipe runs; levelId follows once play
        // resumes.
        assertEquals(3, canvas.levelIndex);
        Game.waitMode(8, 3000);
        Game.waitMode(34, 5000);
        assertEquals(3, GameCanvas.levelId);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(Game.record()));
        // Skips 66 bytes (24 + 22 + 4 + 16) to the int that holds the level; DataInputStream reads
        // it big-endian.
        record.skipBytes(24 + 22 + 4 + 4 * 4);
        assertEquals(3, record.readInt());

        // Arrived on level 3's exit: step off it, then back on.
        Game.holdUntil(Game.DOWN, "off the exit", () -> canvas.heroY >= 44);
        Game.holdUntil(Game.UP, "the way back", () -> canvas.mode == 7);
        Game.waitMode(34, 5000);
        assertEquals(2, GameCanvas.levelId);
        assertEquals(384, canvas.heroX);
        assertEquals(16, canvas.heroY);

        // Level 1's entrance needs its boss defeated first.
        Game.holdUntil(Game.UP, "the top edge", () -> canvas.heroY == 0);
        Game.holdUntil(Game.LEFT, "level 2's exit", () -> canvas.mode == 7);
        Game.waitMode(34, 5000);
        assertEquals(1, GameCanvas.levelId);
        Game.holdUntil(Game.LEFT, "off the entrance", () -> canvas.heroX <= 320);
        Game.holdUntil(Game.RIGHT, "the entrance", () -> canvas.heroX >= 336);
        // Half a second on the closed entrance: mode stays 34 and levelIndex keeps level 1, so no
        // transition began.
        Game.sleep(500);
        assertEquals(34, canvas.mode);
        assertEquals(1, canvas.levelIndex);
    }
}
