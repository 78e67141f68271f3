// Stand-in for the wangnan gesture lock library (com.wangnan.library), written from its callers.
package com.wangnan.library.painter;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wangnan.library.model.Point;

/**
 * Stand-in for the wangnan gesture lock library: draws the points of a GestureLockView. The view
 * calls one of the three methods per point, according to the point's state, with a paint whose
 * colour it chose for that state. The connecting lines are drawn by the view itself. The stand-in
 * view shows no error state, so it never calls drawErrorPoint; subclasses still provide it.
 */
public abstract class Painter {

    public abstract void drawNormalPoint(Point point, Canvas canvas, Paint paint);

    public abstract void drawPressPoint(Point point, Canvas canvas, Paint paint);

    public abstract void drawErrorPoint(Point point, Canvas canvas, Paint paint);
}
