/*
 * Starts level 2 at (48, 0) and checks that up ('2') and left ('4') do nothing at the top and left
 * edges, that walking down stops at heroY 64, and that the camera tracks the hero in both
 * directions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Arrows or 2/4/6/8 walk; map edges and walls stop the hero; the camera follows. */
public class MoveTest {
    @Test
    public void walkStopAtEdgesAndWallsCameraFollows() {
        GameCanvas canvas = Game.play(2, 1, 500, 0);
        assertEquals(48, canvas.heroX);
        assertEquals(0, canvas.heroY);
        Game.press('2');
        assertEquals(0, canvas.heroY);
        Game.holdUntil(Game.LEFT, "the left edge", () -> canvas.heroX == 0);
        Game.press('4');
        assertEquals(0, canvas.heroX);
        // The wall of row 6 (y 96) stops the hero's feet.
        Game.holdUntil('8', "the wall", () -> canvas.heroY == 64);
        Game.press(Game.DOWN);
        assertEquals(64, canvas.heroY);
        Game.holdUntil('6', "the walk east", () -> canvas.heroX >= 160);
        // The camera keeps the hero's centre point (x + 8, y + 8) 64 px from the left and 80 px
        // from the top of the view.
        assertEquals(canvas.heroX + 8 - 64, GameCanvas.cameraX);
        Game.holdUntil(Game.DOWN, "the walk south", () -> canvas.heroY >= 160);
        assertEquals(canvas.heroY + 8 - 80, GameCanvas.cameraY);
        Game.holdUntil(Game.UP, "the walk north", () -> canvas.heroY <= 100);
        assertEquals(canvas.heroY + 8 - 80, GameCanvas.cameraY);
    }
}
