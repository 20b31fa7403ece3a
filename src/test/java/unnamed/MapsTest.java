/*
 * For each of the eight levels, loads the map through the private loadMap and flood-fills every
 * position the hero can walk to from the exit's and entrance's arrival points, using the game's
 * own clampAndMove. It then asserts that some reached position puts the hero's test point inside
 * each rectangle; a rectangle of width 0 counts as absent.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Every entrance and exit is reachable on foot from the level's arrival points. */
public class MapsTest {
    @Test
    public void entrancesAndExitsAreReachable() throws Exception {
        GameCanvas canvas = Game.toMenu();
        Method loadMap = GameCanvas.class.getDeclaredMethod("loadMap", int.class);
        loadMap.setAccessible(true);
        int[][] entrances = (int[][]) Game.get(canvas, "entranceRects");
        int[][] exits = (int[][]) Game.get(canvas, "exitRects");
        int[] widths = (int[]) Game.get(canvas, "mapWidths");
        int[] heights = (int[]) Game.get(canvas, "mapHeights");
        for (int level = 0; level < 8; ++level) {
            loadMap.invoke(canvas, level);
            // One cell per 4 px, four cells per width or height unit; both walks share this grid,
            // so the exit check also accepts positions reached from the entrance.
            boolean[][] seen = new boolean[widths[level] * 4][heights[level] * 4];
            // Arrival is taken at the rectangle's corner raised 16 px: from (rx, ry - 16) the test
            // point is (rx + 8, ry + 8).
            walk(canvas, seen, exits[level][0], exits[level][1] - 16);
            if (entrances[level][2] > 0) {
                walk(canvas, seen, entrances[level][0], entrances[level][1] - 16);
                assertTrue("entrance of level " + level, reached(seen, entrances[level]));
            }
            if (exits[level][2] > 0) {
                assertTrue("exit of level " + level, reached(seen, exits[level]));
            }
        }
    }

    /** Marks every 4 px position the hero reaches from (x, y) with moves clampAndMove allows. */
    private static void walk(GameCanvas canvas, boolean[][] seen, int x, int y) {
        // Each cell is marked before it is pushed, so it is pushed at most once at two ints; eight
        // ints per cell leaves room to spare.
        int[] stack = new int[seen.length * seen[0].length * 8];
        int top = 0;
        stack[top++] = x;
        stack[top++] = y;
        seen[x / 4][y / 4] = true;
        while (top > 0) {
            // Popped in reverse of the push order, y before x.
            int py = stack[--top];
            int px = stack[--top];
            for (int direction = 0; direction < 4; ++direction) {
                int[] moved = canvas.clampAndMove(px, py, direction, 4);
                if (!seen[moved[0] / 4][moved[1] / 4]) {
                    seen[moved[0] / 4][moved[1] / 4] = true;
                    stack[top++] = moved[0];
                    stack[top++] = moved[1];
                }
            }
        }
    }

    /** Whether a reached position puts the hero's test point (x + 8, y + 24) in the rectangle. */
    private static boolean reached(boolean[][] seen, int[] rect) {
        for (int i = 0; i < seen.length; ++i) {
            for (int j = 0; j < seen[i].length; ++j) {
                int x = i * 4 + 8;
                int y = j * 4 + 24;
                if (seen[i][j] && x >= rect[0] && y >= rect[1] && x < rect[0] + rect[2] && y < rect[1] + rect[3]) {
                    return true;
                }
            }
        }
        return false;
    }
}
