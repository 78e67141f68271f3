/*
 * Draws the dots of a pattern-lock grid as concentric circles. initPainter creates the two paints
 * the draw methods rely on, so it has to run before any draw call. Each dot gets a ring one pixel
 * wider than its disc in the outline colour, then the disc itself. Pressed and error dots also get
 * an inner dot at a third of the radius, drawn with the paint the caller passes in.
 */
package com.lenovo.smartpan.utils;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.wangnan.library.model.Point;
import com.wangnan.library.painter.Painter;

public class JDFinancePainter extends Painter {

    private Paint normalPaintOne;
    private Paint normalPaint;

    public void initPainter() {
        //绘制正常点的画笔
        normalPaintOne = new Paint();
        normalPaintOne.setAntiAlias(true);
        normalPaintOne.setDither(true);
        normalPaintOne.setColor(MyApplication.getAppContext().getResources().getColor(R.color.title_bottom_line));
        normalPaint = new Paint();
        normalPaint.setAntiAlias(true);
        normalPaint.setDither(true);
        normalPaint.setColor(MyApplication.getAppContext().getResources().getColor(R.color.bg_title_gray));
    }

    @Override
    public void drawNormalPoint(Point point, Canvas canvas, Paint paint) {
        // The first circle is 1 pixel larger than the disc, so it shows as a thin outline ring
        // around the disc drawn with the supplied paint.
        canvas.drawCircle(point.x, point.y, Utils.dipToPx(30) + 1, normalPaintOne);
        canvas.drawCircle(point.x, point.y, Utils.dipToPx(30), paint);

    }

    @Override
    public void drawPressPoint(Point point, Canvas canvas, Paint paint) {
        //绘制按下的点
        canvas.drawCircle(point.x, point.y, Utils.dipToPx(30)+1, normalPaintOne);
        canvas.drawCircle(point.x, point.y, Utils.dipToPx(30), normalPaint);
        // Makes the supplied paint fully opaque before the inner dot is drawn, and the change
        // stays on that paint object. The inner radius is a third of the disc radius, so 90 px
        // gives 30 px.
        paint.setAlpha(255);
        canvas.drawCircle(point.x, point.y, Utils.dipToPx(30)/3.0F, paint);
    }

    @Override
    public void drawErrorPoint(Point point, Canvas canvas, Paint paint) {
        canvas.drawCircle(point.x, point.y, Utils.dipToPx(30)+1, normalPaintOne);
        canvas.drawCircle(point.x, point.y, Utils.dipToPx(30), normalPaint);
        // Drawn the same way as the pressed dot; only the supplied paint, and so its colour, can
        // differ.
        paint.setAlpha(255);
        canvas.drawCircle(point.x, point.y, Utils.dipToPx(30)/3.0F, paint);
    }
}
