/*
 * Passes the quitting MIDlet to notifyDestroyed, telling the platform it has ended.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The end of GameCanvas.run() hands its MIDlet here once the player quits.
 */
final class WRAPPER {
    static void notifyDestroyed(MIDlet owner) {
        owner.notifyDestroyed();
    }
}
