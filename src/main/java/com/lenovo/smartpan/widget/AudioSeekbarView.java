/*
 * A horizontal seek bar for values 0 to 100 that draws a track line, a rounded-square thumb and
 * the current value printed on the thumb. Touch position maps to progress through calculProgress,
 * and drawing maps progress back to a thumb center through getCx. Both use the width minus twice
 * pointRadius as the span, so each is the inverse of the other. Listeners hear every setProgress
 * change, a start signal during press and drag, and the final value on lift. slideProgress changes
 * the value without any callback.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;

import com.lenovo.smartpan.R;

public class AudioSeekbarView extends View {

    private Paint pointPaint;//点画笔
    private Paint linePaint;//线画笔
    private Paint textPaint;

    //按钮的半径
    private int pointRadius = 45;
    //钮的颜色
    private int pointColor = R.color.main_color;
    //线的高度
    private int lineHeight = 7;
    //线的颜色
    private int lineColor = R.color.line_audio_seekbar_default;
    //进度
    private int progress = 0;
    private float lastX = 0;

    private OnProgressChangedListener progressChangedListener;

    /**
     * These bounds are enforced by both setProgress and slideProgress, which throw outside 0 to
     * 100.
     */
    private final int PROGRESS_MIN = 0;
    private final int PROGRESS_MAX = 100;
    private static String TAG = AudioSeekbarView.class.getSimpleName();

    public AudioSeekbarView(Context context) {
        super(context);
    }

    public AudioSeekbarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioSeekbarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AudioSeekbarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Requires radius > 0 and radius * 2 <= width. Before layout the width is 0, so the width
     * check and the assignment are posted to run later. A radius that is too large then throws
     * from the posted task rather than from this call.
     */
    public void setPointRadius(final int radius) {
        if (radius <= 0) {
            throw new IllegalArgumentException("radius 不可以小于等于0");
        }
        if (getWidth() == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (radius * 2 > getWidth()) {
                        throw new IllegalArgumentException(
                                "radius * 2 必须小于view.getWidth() == " + getWidth());
                    }
                    pointRadius = radius;
                }
            });
        } else {
            if (radius * 2 > getWidth()) {
                throw new IllegalArgumentException(
                        "radius * 2 必须小于view.getWidth() == " + getWidth());
            }
            pointRadius = radius;
        }
    }

    /**
     * Takes a color resource ID, not a packed color value; draw resolves it through getResources()
     * on every pass.
     */
    public void setPointColor(@ColorRes int pointColor) {
        this.pointColor = pointColor;
    }

    public void setLineHeight(int height) {
        if (height <= 0) {
            throw new IllegalArgumentException("height 不可以小于等于0");
        }
        this.lineHeight = height;
    }

    public void setLineClor(@ColorRes int lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * Each call redraws and reports through onProgressChange, including every touch in the edge
     * zones and every press or drag in the middle.
     */
    public void setProgress(int progress) {
        if (progress < PROGRESS_MIN || progress > PROGRESS_MAX) {
            throw new IllegalArgumentException("progress 不可以小于0 或大于100");
        }
        this.progress = progress;
        invalidate();
        if (progressChangedListener != null) {
            progressChangedListener.onProgressChange(this, progress);
        }
    }

    /**
     * Same range check and redraw as setProgress but with no callback, so callers can move the bar
     * without triggering onProgressChange.
     */
    public void slideProgress(int progress) {
        if (progress < PROGRESS_MIN || progress > PROGRESS_MAX) {
            throw new IllegalArgumentException("progress 不可以小于0 或大于100");
        }
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return this.progress;
    }

    /**
     * onProgressChanged gets the final value on finger lift, onProgressChange gets each value
     * stored by setProgress, and onStartChange fires on every press and drag event.
     */
    public interface OnProgressChangedListener {

        void onProgressChanged(View view, int progress);

        void onProgressChange(View view, int progress);

        void onStartChange(View view);
    }

    private void callBackListener(int progress) {
        if (progressChangedListener != null) {
            progressChangedListener.onProgressChanged(this, progress);
        }
    }

    private void callBackIngListener() {
        if (progressChangedListener != null) {
            progressChangedListener.onStartChange(this);
        }
    }

    public void setOnProgressChangedListener(OnProgressChangedListener progressChangedListener) {
        this.progressChangedListener = progressChangedListener;
    }

    /**
     * Touches fall into three zones. Left of pointRadius pins progress to 0 and right of width
     * minus pointRadius pins it to 100, with setProgress called on every event there. Between
     * them, press and drag store the computed value while lift only reports it. All events are
     * consumed except other actions in the middle zone, which go to the base View.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "event.getAction=" + event.getAction());
        lastX = event.getX();
        if (event.getX() < pointRadius) {
            setProgress(0);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    callBackIngListener();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    callBackIngListener();
                    return true;
                case MotionEvent.ACTION_UP:
                    callBackListener(0);
                    return true;
                default:
                    return true;
            }
        } else if (event.getX() > getWidth() - pointRadius) {
            setProgress(100);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    callBackIngListener();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    callBackIngListener();
                    return true;
                case MotionEvent.ACTION_UP:
                    callBackListener(100);
                    return true;
                default:
                    return true;
            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setProgress(calculProgress(event.getX()));
                    callBackIngListener();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    setProgress(calculProgress(event.getX()));
                    callBackIngListener();
                    return true;
                // Lift reports the computed value without calling setProgress, so the stored
                // progress stays at the last drag value.
                case MotionEvent.ACTION_UP:
                    callBackListener(calculProgress(event.getX()));
                    return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Paints are rebuilt on each draw. The track runs at mid-height from pointRadius/2 to width
     * minus pointRadius/2, both using integer division.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(lineHeight);
        linePaint.setColor(getResources().getColor(lineColor));
        canvas.drawLine(pointRadius / 2, getHeight() / 2,
                getWidth() - pointRadius / 2, getHeight() / 2, linePaint);
        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(getResources().getColor(pointColor));
        // The thumb is a square with sides of 2 * pointRadius, centered on (getCx(), height/2),
        // with corner radius 20.
        RectF rectF1 = new RectF();
        rectF1.left = getCx() - pointRadius;
        rectF1.top = getHeight() / 2 - pointRadius;
        rectF1.right = getCx() + pointRadius;
        rectF1.bottom = getHeight() / 2 + pointRadius;
        canvas.drawRoundRect(rectF1, 20, 20, pointPaint);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(50);
        textPaint.setColor(getResources().getColor(R.color.white));
        Log.i("cqc","progress="+progress);
        // The text's x offset depends on digit count to keep the number roughly centered. Two
        // digits start 32 px left of center, 100 starts near the thumb's left edge, and one digit
        // starts pointRadius/3 left. The baseline sits pointRadius/3 below mid-height.
        if (progress > 9 && progress < 100) {
            canvas.drawText(progress + "", getCx() - 32, getHeight() / 2 + pointRadius / 3, textPaint);
        } else if(progress > 99) {
            Log.i("cqc","11111");
            canvas.drawText(progress + "", getCx() - pointRadius + 2, getHeight() / 2 + pointRadius / 3, textPaint);
        }else {
            canvas.drawText(progress + "", getCx() - pointRadius / 3, getHeight() / 2 + pointRadius / 3, textPaint);
        }

    }

    /**
     * Maps progress to the thumb center. With width 590 and pointRadius 45 the usable span is 500,
     * giving 5 px per step, so progress 50 gives 45 + 250 = 295. Throws when the view is narrower
     * than two radii.
     */
    private float getCx() {
        float i = getWidth() - pointRadius * 2;
        if (i < 0) {
            throw new IllegalArgumentException("TouchProgressView 宽度不可以小于 2 倍 pointRadius");
        }
        float xCoefficient = i / 100;
        return pointRadius + xCoefficient * progress;
    }

    /**
     * Inverse of getCx, truncated toward zero: width 590, pointRadius 45 and x 295 give (250 /
     * 500) * 100 = 50. onTouchEvent only calls this for x from pointRadius to width minus
     * pointRadius, which keeps the result within 0 to 100.
     */
    private int calculProgress(float x) {
        return (int) ((x - pointRadius) / (getWidth() - pointRadius * 2) * 100);
    }
}
