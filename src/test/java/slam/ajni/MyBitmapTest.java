/*
 * Checks that MyBitmap turns a 3-bytes-per-pixel buffer into an ARGB_8888 bitmap of the given
 * size, returns null for an empty buffer, and reads bytes as unsigned.
 */
package slam.ajni;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyBitmapTest {
    @Test
    public void photoIsMirroredAndTurned() {
        byte[] rgb = new byte[102 * 126 * 3];
        rgb[0] = (byte) 0xFF;               // first pixel red
        rgb[rgb.length - 1] = (byte) 0xFF;  // last pixel blue
        Bitmap bitmap = MyBitmap.createMyBitmap(rgb, 102, 126);
        assertEquals(102, bitmap.getWidth());
        assertEquals(126, bitmap.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
        // Buffer pixel (0,0) appears at (0,125) and the last one at (101,0), so rows come out
        // bottom-up, with bytes in red, green, blue order.
        assertEquals(0xFFFF0000, bitmap.getPixel(0, 125));
        assertEquals(0xFF0000FF, bitmap.getPixel(101, 0));
    }

    @Test
    public void emptyBufferGivesNullAndBytesAreUnsigned() {
        assertNull(MyBitmap.createMyBitmap(new byte[0], 102, 126));
        // Signed 0xF0 is -16; read unsigned it is 240.
        assertEquals(240, MyBitmap.convertByteToInt((byte) 0xF0));
    }
}
