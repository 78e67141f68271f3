/*
 * A horizontal scroll view that moves to its right end shortly after every layout pass.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class AutoHorizontalScrollView extends HorizontalScrollView {
    public AutoHorizontalScrollView(Context context) {
        super(context);
    }

    public AutoHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Each layout posts a new scroll 100 ms later, so the right edge comes back into view
        // whenever the content is laid out again.
        postDelayed(() -> fullScroll(View.FOCUS_RIGHT),100);
    }
}
