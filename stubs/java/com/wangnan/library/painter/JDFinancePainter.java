// Stand-in for the wangnan gesture lock library (com.wangnan.library), written from its callers.
package com.wangnan.library.painter;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wangnan.library.model.Point;

/**
 * Stand-in for the wangnan gesture lock library: a ready-made painter. A normal point is a thin
 * ring; a pressed or error point is a ring with a filled centre dot a third of its radius.
 */
public class JDFinancePainter extends Painter {

    private final Paint ringPaint;

    public JDFinancePainter() {
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2f);
    }

    @Override
    public void drawNormalPoint(Point point, Canvas canvas, Paint paint) {
        ringPaint.setColor(paint.getColor());
        canvas.drawCircle(point.x, point.y, point.radius, ringPaint);
    }

    @Override
    public void drawPressPoint(Point point, Canvas canvas, Paint paint) {
        ringPaint.setColor(paint.getColor());
        canvas.drawCircle(point.x, point.y, point.radius, ringPaint);
        canvas.drawCircle(point.x, point.y, point.radius / 3f, paint);
    }

    @Override
    public void drawErrorPoint(Point point, Canvas canvas, Paint paint) {
        drawPressPoint(point, canvas, paint);
    }
}
