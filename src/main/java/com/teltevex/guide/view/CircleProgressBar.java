/*
 * Draws progress as a ring. Any thread may set the arc sweep in degrees and the center text, and
 * onDraw paints the track, the arc and the text from those fields on each redraw.
 */
package com.teltevex.guide.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A ring: a grey track, a blue arc of the given degrees, and a text in the middle. */
public class CircleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * volatile, so a value written off the main thread is seen by onDraw.
     */
    private volatile int degrees;
    private volatile String text = "";

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(12);
        paint.setTextSize(36);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Safe off the main thread: the view is redrawn on the main thread. */
    public void setProgress(int degrees, String text) {
        this.degrees = degrees;
        this.text = text;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius sits 8 px inside the smaller half-side, so the 12 px stroke, which reaches 6
        // px beyond the circle, stays in the view. A 200×100 view gives center (100,50) and r 42.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - 8;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.rgb(33, 150, 243));
        // A start angle of -90 puts zero at twelve o'clock, and a positive sweep runs clockwise,
        // so 180 fills the right half.
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, -90, degrees, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        // y is the text baseline, so the text sits slightly above the exact center.
        canvas.drawText(text, cx, cy, paint);
    }
}
