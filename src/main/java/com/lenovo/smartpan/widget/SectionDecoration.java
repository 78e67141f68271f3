/*
 * Decoration for a vertical list whose rows the callback sorts into groups. getItemOffsets
 * reserves room above the first row of each group, and onDraw paints a grey band with text into
 * that room. A row starts a group when it is at position 0 or when its group id differs from the
 * row above. A negative id places a row outside any group, so it gets no band. The callback is
 * asked about each attached row and the row just above it.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Splits a vertical list into sections: rows with the same group id form one section, and above
 * the first row of each section a band is drawn holding the section's first-line text.
 */
public class SectionDecoration extends RecyclerView.ItemDecoration {
    private final DecorationCallback callback;
    private final Paint bandPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int bandHeight;
    private final int textPadding;

    public interface DecorationCallback {
        long getGroupId(int position);

        String getGroupFirstLine(int position);
    }

    public SectionDecoration(Context context, DecorationCallback callback) {
        this.callback = callback;
        bandPaint.setColor(Color.parseColor("#F5F5F5"));
        textPaint.setColor(Color.parseColor("#999999"));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
        // Sizes are converted once from dp and sp: at density 3.0 the band is 72 px high and the
        // text is inset 48 px.
        bandHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                context.getResources().getDisplayMetrics());
        textPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // Rows with a negative group id keep the zero offsets that super set and get no band.
        if (position == RecyclerView.NO_POSITION || callback.getGroupId(position) < 0) {
            return;
        }
        if (isFirstInGroup(position)) {
            // Only the top is changed; the band is drawn into this space by onDraw.
            outRect.top = bandHeight;
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // The band spans the list's width inside its padding, not just the child's width.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || callback.getGroupId(position) < 0
                    || !isFirstInGroup(position)) {
                continue;
            }
            // The band fills the space reserved above the child, from bandHeight above its top
            // down to its top.
            int bottom = child.getTop();
            int top = bottom - bandHeight;
            c.drawRect(left, top, right, bottom, bandPaint);
            String text = callback.getGroupFirstLine(position);
            if (!TextUtils.isEmpty(text)) {
                Paint.FontMetrics metrics = textPaint.getFontMetrics();
                // Centres the text vertically. Because ascent is negative, subtracting half of
                // ascent + descent lowers the baseline below the band's middle. Example: top 0,
                // height 72, ascent -30, descent 8 gives 36 + 11 = 47.
                float baseline = top + bandHeight / 2f - (metrics.ascent + metrics.descent) / 2f;
                c.drawText(text, left + textPadding, baseline, textPaint);
            }
        }
    }

    private boolean isFirstInGroup(int position) {
        if (position == 0) {
            return true;
        }
        // Only the row directly above is compared. A row whose neighbour above has a different id,
        // including a negative one, starts a new group.
        return callback.getGroupId(position - 1) != callback.getGroupId(position);
    }
}
