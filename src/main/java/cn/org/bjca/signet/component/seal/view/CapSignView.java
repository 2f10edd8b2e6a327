/*
 * Draws a green outlined rectangle with a 4 px stroke each time the view is drawn. Its bounds are
 * fractions of the view's own size, so the frame follows the screen.
 */
package cn.org.bjca.signet.component.seal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Viewfinder frame drawn over the camera preview: a rectangle outline in the part of the screen
 * that the capture layout leaves for the photo, below the title bar (12 %), above the tip area
 * (23 %) and left of the shutter column (10 %).
 */
public class CapSignView extends View {
    private final Paint paint = new Paint();

    public CapSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Android centres a stroke on the shape's edge, so insetting by the stroke width keeps the
        // whole line inside the area. On a 1000x2000 view the rectangle runs from (4, 244) to
        // (896, 1536).
        float inset = paint.getStrokeWidth();
        canvas.drawRect(inset, getHeight() * 0.12f + inset,
                getWidth() * 0.9f - inset, getHeight() * 0.77f - inset, paint);
    }
}
