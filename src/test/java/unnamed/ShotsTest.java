/*
 * Walks level 3 into a dart's path, then switches to level 5 by saving and loading a record, and
 * walks into a fire; each hit sets playerState 6 and costs 6 hp.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Shots: a dart (enemy kinds 3 and 4) costs the hero 6 hp and is used up; a fire (kinds 5
 * and 6) costs 6 hp too, knocks the hero its way and burns on.
 */
public class ShotsTest {
    @Test
    public void dartsAndFiresHitTheHero() {
        GameCanvas canvas = Game.play(3, 1, 500, 0);
        // Past the east end of the wall of row 12, then down towards the darts of rows 18 and 20.
        Game.holdUntil(Game.RIGHT, "the end of the wall", () -> canvas.heroX >= 304);
        Game.holdUntil(Game.DOWN, "a dart", () -> canvas.playerState == 6);
        assertEquals(500 - 6, canvas.heroHp);
        // -1 means no effect is left, so the dart was used up on the hit.
        assertEquals(-1, shot(canvas));

        // Writes a level-5 record with levelCount 1, 500 hp and score 0, which in-game menu entry
        // 1 then loads.
        Game.save(5, 1, 500, 0);
        Game.inGameMenu(1);
        Game.waitFor("level 5", 10000, () -> GameCanvas.levelId == 5 && canvas.mode == 34);
        // West along row 25 towards the fire-casting enemy of row 22.
        Game.holdUntil(Game.LEFT, "a fire", () -> canvas.playerState == 6);
        assertEquals(500 - 6, canvas.heroHp);
        assertEquals(2, canvas.knockBackDir);
        // The fire's effect, kind 2, is still in flight after the hit.
        assertEquals(2, shot(canvas));
    }

    /** The effect kind of the first shot in flight, or -1 when there is none. */
    private static int shot(GameCanvas canvas) {
        for (int i = 0; i < canvas.effects.length; ++i) {
            if (canvas.effects[i] != null) {
                return canvas.effects[i][4];
            }
        }
        return -1;
    }
}
