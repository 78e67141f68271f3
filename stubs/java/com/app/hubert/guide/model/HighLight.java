// Stand-in for the hubert NewbieGuide library (com.app.hubert.guide), written from its callers.
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.View;

/**
 * Stand-in for the hubert NewbieGuide library: one view a guide page points at, with the shape
 * drawn around it, the corner radius, the padding around the view and an optional
 * RelativeGuide layout placed next to it.
 */
public class HighLight {

    public enum Shape {
        CIRCLE, RECTANGLE, OVAL, ROUND_RECTANGLE
    }

    final View view;
    final Shape shape;
    final int round;
    final int padding;
    final RelativeGuide relativeGuide;

    HighLight(View view, Shape shape, int round, int padding, RelativeGuide relativeGuide) {
        this.view = view;
        this.shape = shape;
        this.round = round;
        this.padding = padding;
        this.relativeGuide = relativeGuide;
    }

    /**
     * The view's bounds, grown by the padding, in the coordinates of the given container (which
     * must be an ancestor of the view or share its window). Empty when the view is null.
     */
    RectF rectIn(View container) {
        RectF rect = new RectF();
        if (view == null) {
            return rect;
        }
        int[] viewLoc = new int[2];
        int[] containerLoc = new int[2];
        view.getLocationInWindow(viewLoc);
        container.getLocationInWindow(containerLoc);
        float left = viewLoc[0] - containerLoc[0];
        float top = viewLoc[1] - containerLoc[1];
        rect.set(left - padding, top - padding, left + view.getWidth() + padding,
                top + view.getHeight() + padding);
        if (shape == Shape.CIRCLE) {
            // A circle around the view: a square around its centre with the larger half side.
            float radius = Math.max(rect.width(), rect.height()) / 2f;
            float cx = rect.centerX();
            float cy = rect.centerY();
            rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        }
        return rect;
    }
}
