// Stand-in for the hubert NewbieGuide library (com.app.hubert.guide), written from its callers.
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the hubert NewbieGuide library: a layout shown beside a highlighted view, on the
 * side given by gravity (Gravity.LEFT, TOP, RIGHT or BOTTOM) and padding pixels away from it.
 * Subclasses adjust the computed margins in offsetMargin before the layout is placed.
 */
public class RelativeGuide {

    /** Margins of the guide layout inside the full-screen guide container, in pixels. */
    public static class MarginInfo {
        public int leftMargin;
        public int topMargin;
        public int rightMargin;
        public int bottomMargin;
        public int gravity;
    }

    final int layout;
    final int gravity;
    final int padding;

    public RelativeGuide(int layout, int gravity, int padding) {
        this.layout = layout;
        this.gravity = gravity;
        this.padding = padding;
    }

    /** Changes the margins computed for this guide; the default keeps them. */
    protected void offsetMargin(MarginInfo marginInfo, ViewGroup container, View view) {
    }

    /** Inflates the layout into the container, placed beside the highlight's rectangle. */
    View addTo(FrameLayout container, RectF highlight) {
        View view = LayoutInflater.from(container.getContext()).inflate(layout, container, false);
        MarginInfo info = new MarginInfo();
        int width = container.getWidth();
        int height = container.getHeight();
        switch (gravity) {
            case Gravity.LEFT:
                info.gravity = Gravity.RIGHT | Gravity.TOP;
                info.rightMargin = (int) (width - highlight.left + padding);
                info.topMargin = (int) highlight.top;
                break;
            case Gravity.TOP:
                info.gravity = Gravity.LEFT | Gravity.BOTTOM;
                info.bottomMargin = (int) (height - highlight.top + padding);
                info.leftMargin = (int) highlight.left;
                break;
            case Gravity.RIGHT:
                info.gravity = Gravity.LEFT | Gravity.TOP;
                info.leftMargin = (int) (highlight.right + padding);
                info.topMargin = (int) highlight.top;
                break;
            case Gravity.BOTTOM:
            default:
                info.gravity = Gravity.LEFT | Gravity.TOP;
                info.topMargin = (int) (highlight.bottom + padding);
                info.leftMargin = (int) highlight.left;
                break;
        }
        offsetMargin(info, container, view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = info.gravity;
        params.leftMargin = info.leftMargin;
        params.topMargin = info.topMargin;
        params.rightMargin = info.rightMargin;
        params.bottomMargin = info.bottomMargin;
        container.addView(view, params);
        return view;
    }
}
