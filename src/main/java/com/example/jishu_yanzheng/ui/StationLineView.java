/*
 * Draws one horizontal line across the view's vertical middle. The passed flag switches the paint
 * between a thicker solid green stroke and a thinner dashed grey one. setPassed restyles the
 * shared Paint and invalidates, so onDraw only reads the current paint.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StationLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean passed;

    public StationLineView(Context context) { this(context, null); }
    public StationLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setPassed(false);
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
        // Widths and dashes are in dp. At density 2 a passed line is 6 px, and an unpassed one is
        // 4 px with 8 px dashes and gaps.
        float density = getResources().getDisplayMetrics().density;
        paint.setStrokeWidth((passed ? 3f : 2f) * density);
        paint.setColor(Color.parseColor(passed ? "#7FB04A" : "#CFD9E2"));
        paint.setPathEffect(passed ? null : new DashPathEffect(new float[]{4f * density, 4f * density}, 0f));
        invalidate();
    }

    public boolean isPassed() { return passed; }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        // Insetting by half the stroke keeps the round caps inside the view bounds.
        float inset = paint.getStrokeWidth() / 2f;
        float stop = Math.max(inset, getWidth() - inset);
        // If the width is at most one stroke width, nothing is drawn.
        if (stop > inset) canvas.drawLine(inset, y, stop, y, paint);
    }
}
