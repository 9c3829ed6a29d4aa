/*
 * Draws a white arc as a ring that starts at twelve o'clock and sweeps clockwise, its length being
 * progress out of max. Each setter stores its value and invalidates the view so the arc is
 * redrawn.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The countdown ring of the player: the arc drawn is the share of progress in max.
 */
public class CircleProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mMax = 100;
    private int mProgress = 0;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6f);
        mPaint.setColor(Color.WHITE);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the 6-pixel stroke keeps the whole stroke inside the view instead of
        // clipping half of it at the edges.
        float inset = mPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Sweep is 360 × progress / max: progress 25 of max 100 gives 90 degrees. A max of 0 or
        // less draws nothing rather than dividing by zero.
        canvas.drawArc(mBounds, -90f, mMax > 0 ? 360f * mProgress / mMax : 0f, false, mPaint);
    }
}
