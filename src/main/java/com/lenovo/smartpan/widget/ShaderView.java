/*
 * Paints a radar face: RING_COUNT evenly spaced rings and a disc filled through a sweep gradient.
 * The gradient is transparent for three quarters of the turn and ramps to SWEEP_COLOR in the last
 * quarter, giving a bright edge with a fading tail behind it. setDegrees stores the angle and
 * redraws. onSizeChanged rebuilds the gradient around the new centre, and onDraw rotates it on
 * each frame.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Radar sweep shown while the LAN scan runs: a few rings and a fading sector that points at
 * "degrees" (0 = 3 o'clock, clockwise). BindDeviceActivity turns it with an ObjectAnimator on the
 * int property "degrees".
 */
public class ShaderView extends View {
    private static final int SWEEP_COLOR = Color.parseColor("#3F8CFF");
    private static final int RING_COLOR = Color.parseColor("#333F8CFF");
    private static final int RING_COUNT = 3;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private SweepGradient sweepGradient;
    private int degrees = 0;

    public ShaderView(Context context) {
        this(context, null);
    }

    public ShaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(RING_COLOR);
        // Ring stroke is 2 dp; for example, 6 px at density 3.
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        sweepPaint.setStyle(Paint.Style.FILL);
    }

    public int getDegrees() {
        return degrees;
    }

    public void setDegrees(int degrees) {
        this.degrees = degrees;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Positions 0 to 0.75 are clear, so the coloured tail covers the last 90 degrees, from 270
        // up to the full-colour edge at 360.
        sweepGradient = new SweepGradient(w / 2f, h / 2f,
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT, SWEEP_COLOR},
                new float[]{0f, 0.75f, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        // The centre comes from the full view size, while the radius comes from the padded size.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(w, h) / 2f;
        for (int i = 1; i <= RING_COUNT; i++) {
            // With radius 150 px, the rings sit at 50, 100 and 150 px minus the stroke width,
            // which keeps the outer ring inside the view.
            canvas.drawCircle(cx, cy, radius * i / RING_COUNT - ringPaint.getStrokeWidth(), ringPaint);
        }
        if (sweepGradient != null) {
            // The gradient ends (full colour) at 0 degrees; rotating it puts that edge at "degrees".
            matrix.setRotate(degrees, cx, cy);
            sweepGradient.setLocalMatrix(matrix);
            sweepPaint.setShader(sweepGradient);
            canvas.drawCircle(cx, cy, radius, sweepPaint);
        }
    }
}
