// Stand-in for the wangnan gesture lock library (com.wangnan.library), written from its callers.
package com.wangnan.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.wangnan.library.listener.OnGestureLockListener;
import com.wangnan.library.model.Point;
import com.wangnan.library.painter.JDFinancePainter;
import com.wangnan.library.painter.Painter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the wangnan gesture lock library: a 3x3 pattern lock. The nine points sit in the
 * centres of a square grid filling the view; a finger moving over them joins them in order, and
 * the listener receives the pattern as the string of point indexes ('0'..'8', row by row). When
 * the finger passes straight over a point between two joined ones (0 then 2 passes 1), that point
 * joins too. The drawing stays on screen until clearView().
 */
public class GestureLockView extends View {

    private static final int COLOR_NORMAL = Color.WHITE;
    private static final int COLOR_PRESS = 0xFF1E9BF0;

    private final Point[] mPoints = new Point[9];
    private final List<Point> mSelected = new ArrayList<>();
    private final Paint mNormalPaint;
    private final Paint mPressPaint;
    private final Paint mLinePaint;

    private OnGestureLockListener mListener;
    private Painter mPainter = new JDFinancePainter();
    private boolean mLineTop = false;
    private float mRadiusRatio = 0.6f;
    private float mTouchX;
    private float mTouchY;
    private boolean mTouching = false;

    public GestureLockView(Context context) {
        this(context, null);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mNormalPaint = newPaint(COLOR_NORMAL);
        mPressPaint = newPaint(COLOR_PRESS);
        mLinePaint = newPaint(COLOR_PRESS);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeWidth(4f * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < mPoints.length; i++) {
            mPoints[i] = new Point(0, 0, 0, i);
        }
    }

    private static Paint newPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setColor(color);
        return paint;
    }

    public void setGestureLockListener(OnGestureLockListener listener) {
        mListener = listener;
    }

    /** Width of the lines joining the points, in pixels. */
    public void setLineThickness(float thickness) {
        mLinePaint.setStrokeWidth(thickness);
        invalidate();
    }

    public void setPainter(Painter painter) {
        mPainter = painter != null ? painter : new JDFinancePainter();
        invalidate();
    }

    /** true draws the lines over the points, false under them. */
    public void setLineTop(boolean lineTop) {
        mLineTop = lineTop;
        invalidate();
    }

    /**
     * Point radius as a share of half the gap between two point centres: 1 makes neighbouring
     * points touch. The same radius is the area a finger must reach to join a point.
     */
    public void setRadiusRatio(float ratio) {
        mRadiusRatio = ratio;
        layoutPoints(getWidth(), getHeight());
        invalidate();
    }

    /** Forgets the pattern and draws every point as normal again. */
    public void clearView() {
        for (Point point : mPoints) {
            point.status = Point.POINT_STATE_NORMAL;
        }
        mSelected.clear();
        mTouching = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The lock is square: the smaller side wins.
        int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        if (side == 0) {
            side = Math.max(getMeasuredWidth(), getMeasuredHeight());
        }
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPoints(w, h);
    }

    private void layoutPoints(int w, int h) {
        int side = Math.min(w, h);
        float cell = side / 3f;
        float left = (w - side) / 2f;
        float top = (h - side) / 2f;
        float radius = cell / 2f * mRadiusRatio;
        for (int i = 0; i < mPoints.length; i++) {
            Point point = mPoints[i];
            point.x = left + cell * (i % 3) + cell / 2f;
            point.y = top + cell * (i / 3) + cell / 2f;
            point.radius = Math.min(radius, cell / 2f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mLineTop) {
            drawLines(canvas);
        }
        for (Point point : mPoints) {
            if (point.status == Point.POINT_STATE_PRESSED) {
                mPainter.drawPressPoint(point, canvas, mPressPaint);
            } else {
                mPainter.drawNormalPoint(point, canvas, mNormalPaint);
            }
        }
        if (mLineTop) {
            drawLines(canvas);
        }
    }

    private void drawLines(Canvas canvas) {
        for (int i = 1; i < mSelected.size(); i++) {
            Point from = mSelected.get(i - 1);
            Point to = mSelected.get(i);
            canvas.drawLine(from.x, from.y, to.x, to.y, mLinePaint);
        }
        if (mTouching && !mSelected.isEmpty()) {
            Point last = mSelected.get(mSelected.size() - 1);
            canvas.drawLine(last.x, last.y, mTouchX, mTouchY, mLinePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                clearView();
                mTouching = true;
                if (mListener != null) {
                    mListener.onStarted();
                }
                pick(mTouchX, mTouchY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Points passed between two history samples are caught too.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    pick(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                pick(mTouchX, mTouchY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pick(mTouchX, mTouchY);
                mTouching = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                if (mListener != null) {
                    mListener.onComplete(pattern());
                }
                return true;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void pick(float x, float y) {
        for (Point point : mPoints) {
            if (point.status != Point.POINT_STATE_NORMAL) {
                continue;
            }
            float dx = x - point.x;
            float dy = y - point.y;
            if (point.radius > 0 && dx * dx + dy * dy <= point.radius * point.radius) {
                if (!mSelected.isEmpty()) {
                    Point last = mSelected.get(mSelected.size() - 1);
                    int r1 = last.index / 3, c1 = last.index % 3;
                    int r2 = point.index / 3, c2 = point.index % 3;
                    if ((r1 + r2) % 2 == 0 && (c1 + c2) % 2 == 0) {
                        Point middle = mPoints[(r1 + r2) / 2 * 3 + (c1 + c2) / 2];
                        if (middle.status == Point.POINT_STATE_NORMAL) {
                            select(middle);
                        }
                    }
                }
                select(point);
                return;
            }
        }
    }

    private void select(Point point) {
        point.status = Point.POINT_STATE_PRESSED;
        mSelected.add(point);
        if (mListener != null) {
            mListener.onProgress(pattern());
        }
    }

    private String pattern() {
        StringBuilder builder = new StringBuilder();
        for (Point point : mSelected) {
            builder.append(point.index);
        }
        return builder.toString();
    }
}
