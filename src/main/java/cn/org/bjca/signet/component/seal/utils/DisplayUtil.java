/*
 * Converts a pixel length to dip by the screen density: 301 px at density 1.5 gives 200.67,
 * rounded to 201.
 */
package cn.org.bjca.signet.component.seal.utils;

import android.content.Context;

public class DisplayUtil {

    /**
     * Pixels to dip with the display's density, rounded to the nearest int.
     */
    public static int px2dip(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(px / density);
    }
}
