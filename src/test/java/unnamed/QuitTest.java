/*
 * LEFT from cursor 0 wraps to the last entry, Quit, and FIRE selects it; once no thread runs
 * GameCanvas.run, quitRequested must be set, the MIDlet's canvas field null and Game.midlet() a
 * new instance.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Quit ends the loop, then destroyApp and notifyDestroyed are reached. */
public class QuitTest {
    @Test
    public void quitEndsTheLoopAndDestroysTheMidlet() {
        Game.toMenu();
        MIDlet midlet = Game.midlet();
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.waitFor("the game loop to end", 5000, () -> !running());
        assertTrue(Game.getBoolean("quitRequested"));
        // destroyApp drops the canvas; notifyDestroyed hands the host back to its launcher.
        assertNull(Game.get(midlet, "canvas"));
        assertNotSame(midlet, Game.midlet());
    }

    /**
     * Scans the stack of every live thread for a GameCanvas.run frame, so it reports true while
     * any thread is still inside the game loop.
     */
    private static boolean running() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; ++i) {
                if (stack[i].getClassName().equals("unnamed.GameCanvas") && stack[i].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
