/*
 * Holds no state, so its one shared instance serves every caller. Both getPropSize forms run one
 * scan that scores each size by how far its width/height lies from the wanted ratio; the bounded
 * form scans a second time, unbounded, when the bounds leave nothing.
 */
package cn.org.bjca.signet.component.seal.utils;

import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;

import java.util.List;

/**
 * Chooses camera picture and preview sizes from the sizes a device supports.
 */
public class CamParaUtil {
    private static final String TAG = "CamParaUtil";
    private static final CamParaUtil instance = new CamParaUtil();

    private CamParaUtil() {
    }

    public static CamParaUtil getInstance() {
        return instance;
    }

    /**
     * The size whose width/height is nearest to rate, the widest of those equally near.
     */
    public Size getPropSize(List<Size> sizes, float rate) {
        return getPropSize(sizes, rate, -1, Integer.MAX_VALUE);
    }

    /**
     * As {@link #getPropSize(List, float)}, among the sizes with minWidth <= width <= maxWidth
     * (minWidth -1: no lower bound). When none lies within the bounds, the choice is made over all
     * sizes.
     */
    public Size getPropSize(List<Size> sizes, float rate, int minWidth, int maxWidth) {
        Size best = nearest(sizes, rate, minWidth, maxWidth);
        // nearest gives null only when no size passes the bounds; an empty list gives null from
        // both scans, and the caller gets that null.
        return best != null ? best : nearest(sizes, rate, -1, Integer.MAX_VALUE);
    }

    private Size nearest(List<Size> sizes, float rate, int minWidth, int maxWidth) {
        Size best = null;
        float bestDiff = 0;
        for (Size size : sizes) {
            if (size.width < minWidth || size.width > maxWidth) {
                continue;
            }
            float diff = Math.abs((float) size.width / size.height - rate);
            // best == null is tested first, so the initial 0 in bestDiff is never compared. With
            // rate 1.7, 1280x720 (ratio 1.778, off by 0.078) beats 640x480 (1.333, off by 0.367)
            // and 800x800 (1.0); when ratio and width are both equal, the earlier size stays.
            if (best == null || diff < bestDiff || (diff == bestDiff && size.width > best.width)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    public void printSupportFocusMode(Camera.Parameters params) {
        Log.i(TAG, "supported focus modes: " + params.getSupportedFocusModes());
    }
}
