/*
 * Starts the MIDlet and checks modes 1, 11 and 46 in turn with the cursor on entry 0, then reads
 * two packed images in a row through the private readImage from a stream that yields one byte per
 * read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The title, then the splash, then the main menu. */
public class StartTest {
    @Test(timeout = 30000)
    public void titleThenSplashThenMainMenu() throws Exception {
        GameCanvas canvas = Game.start();
        assertEquals(1, canvas.mode);
        Game.waitMode(11, 10000);
        Game.waitMode(46, 10000);
        assertEquals(0, Game.getInt("menuCursor"));
        // A stream may hand back fewer bytes than asked; a packed image is still read whole, so
        // the first entry of menu.bin (128 x 160) decodes and the next (61 x 83) starts in place.
        Method readImage = GameCanvas.class.getDeclaredMethod("readImage", InputStream.class);
        readImage.setAccessible(true);
        // Caps every bulk read at one byte, the least a blocking read with a length above 0 may
        // return.
        InputStream menu = new FilterInputStream(GameCanvas.class.getResourceAsStream("/images/menu.bin")) {
            public int read(byte[] bytes, int offset, int length) throws IOException {
                return super.read(bytes, offset, Math.min(length, 1));
            }
        };
        assertEquals(160, ((Image) readImage.invoke(canvas, menu)).getHeight());
        // A wrong width here means the first read took more or fewer bytes than its image.
        assertEquals(61, ((Image) readImage.invoke(canvas, menu)).getWidth());
    }
}
