/*
 * Checks the size choice on lists of plain Size objects. Size is an inner class of Camera, so a
 * shadow Camera, made without opening any device, serves as the outer instance.
 */
package cn.org.bjca.signet.component.seal.utils;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.hardware.Camera.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CamParaUtilTest {
    private final Camera camera = Shadow.newInstanceOf(Camera.class);
    private final CamParaUtil util = CamParaUtil.getInstance();

    private List<Size> sizes(int... widthsAndHeights) {
        List<Size> sizes = new ArrayList<>();
        for (int i = 0; i < widthsAndHeights.length; i += 2) {
            sizes.add(camera.new Size(widthsAndHeights[i], widthsAndHeights[i + 1]));
        }
        return sizes;
    }

    private static void assertSize(int width, int height, Size size) {
        assertEquals(width + "x" + height, size.width + "x" + size.height);
    }

    @Test
    public void choosesNearestRatioThenWidest() {
        assertSize(1280, 720, util.getPropSize(sizes(640, 480, 1280, 720, 800, 800), 1.7f));
        // Rate 0.68 lies below all three ratios, each 1.333, so they tie, and the widest, 800x600,
        // wins.
        assertSize(800, 600, util.getPropSize(sizes(320, 240, 800, 600, 640, 480), 0.68f));
    }

    @Test
    public void widthBoundsLimitTheChoiceUnlessNoneLiesWithin() {
        List<Size> sizes = sizes(320, 180, 640, 480, 1920, 1080);
        // Without a lower bound, 320x180 and 1920x1080 (both 1.778) are nearest, but 1920 exceeds
        // 1600. minWidth 400 drops 320, leaving 640x480. Bounds of 2000 to 4000 hold none, so the
        // unbounded scan picks the wider 1920x1080.
        assertSize(320, 180, util.getPropSize(sizes, 1.78f, -1, 1600));
        assertSize(640, 480, util.getPropSize(sizes, 1.78f, 400, 1600));
        assertSize(1920, 1080, util.getPropSize(sizes, 1.78f, 2000, 4000));
    }
}
