/*
 * Draws a ring and a progress arc, both with a 3 dp stroke, into the largest square centred in the
 * padded area. setProgress clamps to 0..100 and redraws only on a change. setState picks the arc
 * colour and always redraws: R.color.main_color for START, gray for WAIT and PAUSE, and red for
 * FAILED. When the parent does not fix the size, the view measures itself as a 36 dp square.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lenovo.smartpan.R;

/**
 * A round progress indicator for a task row: a grey ring with an arc for the progress (0 to 100),
 * coloured by the task's state (running, waiting, paused, failed).
 */
public class CircleStateProgressBar extends View {

    /**
     * START is the initial state, and it also replaces a null passed to setState.
     */
    public enum ProgressState {
        START,
        WAIT,
        PAUSE,
        FAILED
    }

    private static final int DEFAULT_SIZE_DP = 36;
    private static final int STROKE_DP = 3;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mProgress = 0;
    private ProgressState mState = ProgressState.START;

    public CircleStateProgressBar(Context context) {
        this(context, null);
    }

    public CircleStateProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleStateProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stroke width in pixels, for example 9 px for 3 dp at density 3. onDraw reads it back
        // from the ring paint to size the circle.
        float stroke = STROKE_DP * getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(stroke);
        mRingPaint.setColor(ContextCompat.getColor(context, R.color.line_gray));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(stroke);
        // Round caps give the arc rounded ends, so even 1 percent shows as a short rounded stroke.
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        updateArcColor();
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Progress in percent; values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        int value = Math.max(0, Math.min(100, progress));
        // Skips invalidate when the clamped value is unchanged. For example, setProgress(150)
        // after 100 clamps to 100 and redraws nothing.
        if (value != mProgress) {
            mProgress = value;
            invalidate();
        }
    }

    public ProgressState getState() {
        return mState;
    }

    public void setState(ProgressState state) {
        mState = state == null ? ProgressState.START : state;
        updateArcColor();
        invalidate();
    }

    private void updateArcColor() {
        int colorRes;
        switch (mState) {
            case WAIT:
            case PAUSE:
                colorRes = R.color.gray;
                break;
            case FAILED:
                colorRes = R.color.red;
                break;
            case START:
            default:
                colorRes = R.color.main_color;
                break;
        }
        mArcPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 36 dp at density 3 is 108 px. resolveSize uses this for wrap_content, caps it under
        // AT_MOST and ignores it under EXACTLY.
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        int width = resolveSize(size, widthMeasureSpec);
        int height = resolveSize(size, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mRingPaint.getStrokeWidth();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Subtracting the stroke keeps the whole stroke inside the view, because a stroke is
        // centred on its path. For example, a 108 px square with a 9 px stroke gives a 99 px
        // circle.
        float diameter = Math.min(width, height) - stroke;
        // Draws nothing when padding and stroke leave no room.
        if (diameter <= 0) {
            return;
        }
        float left = getPaddingLeft() + (width - diameter) / 2;
        float top = getPaddingTop() + (height - diameter) / 2;
        mRect.set(left, top, left + diameter, top + diameter);
        canvas.drawArc(mRect, 0, 360, false, mRingPaint);
        if (mProgress > 0) {
            // Starts at -90 degrees, which is the top, and sweeps clockwise. For example, 25
            // percent gives a 90 degree arc ending at the right.
            canvas.drawArc(mRect, -90, 360f * mProgress / 100f, false, mArcPaint);
        }
    }
}
