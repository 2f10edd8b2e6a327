/*
 * Checks thresholding exactly at the edge: against threshold 75, grey 74 turns black and grey 75
 * white, after a 4x4 source is scaled to 12x8.
 */
package cn.org.bjca.signet.component.seal.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    @Test
    public void scalesAndTurnsPixelsBelowThresholdBlackOthersWhite() {
        // Left half grey level 74, right half 75; the right half is red-tinted to weigh the channels.
        Bitmap src = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                // argb(128, 105, 64, 60) weighs to (31395 + 37568 + 6840) / 1000 = 75, and its
                // half alpha plays no part in the grey level.
                src.setPixel(x, y, x < 2 ? Color.rgb(74, 74, 74) : Color.argb(128, 105, 64, 60));
            }
        }
        Bitmap bw = ImageUtil.toBlackWhite(src, 75, 12, 8);
        assertEquals(12, bw.getWidth());
        assertEquals(8, bw.getHeight());
        // The scale factor is 3. Columns 0 and 3 sample source columns 0 to 1, and columns 8 and
        // 11 sample 2 to 3, away from the middle seam where filtering blends the halves.
        assertEquals(Color.BLACK, bw.getPixel(0, 0));
        assertEquals(Color.BLACK, bw.getPixel(3, 7));
        assertEquals(Color.WHITE, bw.getPixel(8, 0));
        assertEquals(Color.WHITE, bw.getPixel(11, 7));
    }
}
