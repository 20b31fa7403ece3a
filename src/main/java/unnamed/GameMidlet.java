/*
 * Starts the game: the first startApp builds the GameCanvas, shows it and runs it as a thread's
 * Runnable, and later calls find it built and do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first startApp creates the one GameCanvas, shows it and runs
 * its game loop on a thread of its own; when the player quits, the loop calls destroyApp and
 * then WRAPPER.notifyDestroyed.
 */
public final class GameMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Dropping the reference lets a later startApp build a fresh canvas.
        canvas = null;
    }
}
