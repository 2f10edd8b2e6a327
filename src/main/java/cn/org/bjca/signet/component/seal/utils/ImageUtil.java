/*
 * Turns a colour picture into a pure black-and-white bitmap of a chosen size, by thresholding each
 * pixel's weighted grey level.
 */
package cn.org.bjca.signet.component.seal.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageUtil {

    /**
     * A new width x height bitmap: src scaled to that size, each pixel opaque black where its grey
     * level (0 to 255) is below threshold, opaque white otherwise.
     */
    public static Bitmap toBlackWhite(Bitmap src, int threshold, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Integer division truncates, and alpha plays no part. For example rgb(200, 100, 50)
            // gives (59800 + 58700 + 5700) / 1000 = 124.
            int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            // A threshold of 0 turns every pixel white, and a threshold of 256 or more turns every
            // pixel black.
            pixels[i] = grey < threshold ? Color.BLACK : Color.WHITE;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
