/*
 * SOFT2 pauses (mode 55) and resumes play, and replacing the canvas with another Displayable
 * pauses as well; the canvas must report itself visible again before SOFT2 resumes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** F2 pauses and resumes play; the phone hiding the screen pauses it too. */
public class PauseTest {
    @Test
    public void softKeyAndHidingPause() {
        GameCanvas canvas = Game.play(2, 1, 500, 0);
        Game.press(Game.SOFT2);
        Game.waitMode(55, 2000);
        // Held for 300 ms rather than tapped, so heroX staying 48 shows the paused game ignores
        // the key.
        Game.canvas.keyPressed(Game.RIGHT);
        Game.sleep(300);
        Game.canvas.keyReleased(Game.RIGHT);
        assertEquals(48, canvas.heroX);
        Game.press(Game.SOFT2);
        Game.waitMode(34, 2000);
        Game.press(Game.RIGHT);
        assertEquals(60, canvas.heroX);

        Display display = Display.getDisplay(Game.midlet());
        display.setCurrent(new Form("Call"));
        Game.waitMode(55, 2000);
        display.setCurrent(canvas);
        Game.waitFor("the canvas back", 2000, () -> Game.getBoolean("visible"));
        Game.press(Game.SOFT2);
        Game.waitMode(34, 2000);
    }
}
