/*
 * Draws a ring gauge fitted to the smaller padded side. The stroke is a tenth of that diameter:
 * first a grey oval, then an arc whose sweep follows value, then the rounded percentage in the
 * middle. The gradient shader is built lazily in onDraw and cached on arcPaint. setGradientColors
 * and onSizeChanged clear it, so the next draw rebuilds it with the new colours or centre.
 */
package com.lenovo.smartpan.widget.circle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round gauge of a percentage (0-100): a grey ring, an arc from the top, clockwise, painted with
 * the gradient colours, and the value as "n%" in the middle.
 */
public class CircleProgress extends View {
    private static final float MAX_VALUE = 100f;
    private static final int DEFAULT_SIZE_DP = 100;

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int[] gradientColors = new int[]{Color.parseColor("#FF8A00"), Color.parseColor("#FF5A00")};
    private float value = 0f;
    private float density;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Density is kept for onMeasure's default size.
        density = context.getResources().getDisplayMetrics().density;
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(Color.parseColor("#EEEEEE"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setGradientColors(int[] colors) {
        if (colors != null && colors.length > 0) {
            // SweepGradient needs two colours at least
            this.gradientColors = colors.length == 1 ? new int[]{colors[0], colors[0]} : colors;
            arcPaint.setShader(null);
            invalidate();
        }
    }

    /**
     * @param value percent, held to 0-100
     */
    public void setValue(float value) {
        // Out-of-range input is clamped: 120 becomes 100 and -5 becomes 0.
        this.value = Math.max(0f, Math.min(MAX_VALUE, value));
        invalidate();
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under wrap_content the gauge asks for 100 dp square; exact or smaller limits from the
        // parent win through resolveSize.
        int size = (int) (DEFAULT_SIZE_DP * density);
        int width = resolveSize(size, widthMeasureSpec);
        int height = resolveSize(size, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        arcPaint.setShader(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        if (diameter <= 0) {
            return;
        }
        float stroke = diameter / 10f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // Half the stroke lies on each side of the path, so subtracting a full stroke keeps the
        // ring inside. A diameter of 200 gives stroke 20 and radius 90, and the outer edge lands
        // at 100.
        float radius = (diameter - stroke) / 2f;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        bgPaint.setStrokeWidth(stroke);
        canvas.drawOval(arcRect, bgPaint);

        if (arcPaint.getShader() == null) {
            SweepGradient gradient = new SweepGradient(cx, cy, gradientColors, null);
            Matrix matrix = new Matrix();
            // the gradient starts at the top, where the arc starts
            matrix.setRotate(-90, cx, cy);
            gradient.setLocalMatrix(matrix);
            arcPaint.setShader(gradient);
        }
        arcPaint.setStrokeWidth(stroke);
        // A value of 25 sweeps 90 degrees; a value of zero draws no arc.
        float sweep = 360f * value / MAX_VALUE;
        if (sweep > 0) {
            canvas.drawArc(arcRect, -90, sweep, false, arcPaint);
        }

        // Text is a fifth of the diameter, and the baseline is shifted by half of ascent plus
        // descent so the digits centre on cy.
        textPaint.setTextSize(diameter / 5f);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = cy - (metrics.ascent + metrics.descent) / 2f;
        // Rounding shows 33.6 as "34%".
        canvas.drawText(Math.round(value) + "%", cx, baseline, textPaint);
    }
}
