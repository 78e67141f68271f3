/*
 * RecyclerView decoration that reserves gaps between cells and paints them. getItemOffsets gives a
 * cell a right gap unless it is last in its row, and a bottom gap unless it is in the last row
 * with showLastLine off. onDraw then fills those same gaps with mPaint for each attached child.
 * Both methods read the span count from the layout manager and the item count from State on every
 * call. A cell's column is its position modulo the span count, and its row is its position divided
 * by it.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid lines between the cells of a RecyclerView grid: a vertical line of horizontalSpan pixels
 * between neighbouring columns and a horizontal line of verticalSpan pixels between rows, in one
 * colour. The line under the last row is drawn only when showLastLine is set. Outside a grid every
 * item counts as its own row. Build it with {@link Builder}.
 */
public class MyItemDecoration extends RecyclerView.ItemDecoration {
    private final int mHorizontalSpan;
    private final int mVerticalSpan;
    private final boolean mShowLastLine;
    private final Paint mPaint;

    private MyItemDecoration(int horizontalSpan, int verticalSpan, int color, boolean showLastLine) {
        this.mHorizontalSpan = horizontalSpan;
        this.mVerticalSpan = verticalSpan;
        this.mShowLastLine = showLastLine;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
    }

    private static int getSpanCount(RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            return ((GridLayoutManager) manager).getSpanCount();
        }
        return 1;
    }

    private boolean isLastColumn(int position, int spanCount) {
        // With 4 spans, positions 3, 7 and 11 end their rows and get no right gap. With a span
        // count of 1 every position is last, so a plain list gets no vertical lines.
        return (position + 1) % spanCount == 0;
    }

    private boolean isLastRow(int position, int spanCount, int itemCount) {
        // Rows are counted rounding up: 10 items in 4 spans give (10 + 3) / 4 = 3 rows, so
        // positions 8 and 9 (row 2) form the last row.
        int rows = (itemCount + spanCount - 1) / spanCount;
        return position / spanCount == rows - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view without an adapter position (being removed, or not yet bound) gets no gap,
        // because no row or column can be worked out for it.
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int spanCount = getSpanCount(parent);
        int itemCount = state.getItemCount();
        int right = isLastColumn(position, spanCount) ? 0 : mHorizontalSpan;
        // With showLastLine set, every row gets the bottom gap, including the last one.
        int bottom = (!mShowLastLine && isLastRow(position, spanCount, itemCount)) ? 0 : mVerticalSpan;
        outRect.set(0, 0, right, bottom);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int spanCount = getSpanCount(parent);
        int itemCount = state.getItemCount();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (!isLastColumn(position, spanCount) && mHorizontalSpan > 0) {
                // The column line starts just past the child's right margin, inside the reserved
                // gap. It extends down by mVerticalSpan as well, so column and row lines meet at
                // the crossings without a hole.
                int left = child.getRight() + params.rightMargin;
                c.drawRect(left, child.getTop() - params.topMargin, left + mHorizontalSpan,
                        child.getBottom() + params.bottomMargin + mVerticalSpan, mPaint);
            }
            if ((mShowLastLine || !isLastRow(position, spanCount, itemCount)) && mVerticalSpan > 0) {
                int top = child.getBottom() + params.bottomMargin;
                // The row line likewise reaches mHorizontalSpan past the right margin to cover the
                // crossing square.
                c.drawRect(child.getLeft() - params.leftMargin, top,
                        child.getRight() + params.rightMargin + mHorizontalSpan, top + mVerticalSpan, mPaint);
            }
        }
    }

    public static class Builder {
        private final Context mContext;
        private int mHorizontalSpan;
        private int mVerticalSpan;
        /**
         * The default colour is an opaque light grey, used unless setColorResource is called.
         */
        private int mColor = 0xFFEEEEEE;
        private boolean mShowLastLine = true;

        public Builder(Context context) {
            this.mContext = context;
        }

        /** Width in pixels of the line between columns. */
        public Builder setHorizontalSpan(float span) {
            // The fraction is dropped, so 1.5f gives a 1 px line.
            this.mHorizontalSpan = (int) span;
            return this;
        }

        /** Height in pixels of the line between rows. */
        public Builder setVerticalSpan(float span) {
            this.mVerticalSpan = (int) span;
            return this;
        }

        public Builder setColorResource(int colorRes) {
            // The colour is read from resources at this call and replaces the default grey.
            this.mColor = mContext.getResources().getColor(colorRes);
            return this;
        }

        public Builder setShowLastLine(boolean show) {
            this.mShowLastLine = show;
            return this;
        }

        public MyItemDecoration build() {
            return new MyItemDecoration(mHorizontalSpan, mVerticalSpan, mColor, mShowLastLine);
        }
    }
}
