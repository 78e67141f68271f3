/*
 * A ListView that reports the combined height of all its items when measured, instead of a
 * scrolling window.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class StickListView extends ListView {
    public StickListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickListView(Context context) {
        super(context);
    }

    public StickListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Measure with an unbounded height so all items are laid out
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, because the top two
        // bits store the mode.
        int targetSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, targetSpec);
    }

}
