// Stand-in for the hubert NewbieGuide library (com.app.hubert.guide), written from its callers.
package com.app.hubert.guide.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.model.GuidePage;

import java.util.List;

/**
 * Stand-in for the hubert NewbieGuide library: shows a guide's pages one after another in a
 * dimmed layer added over the activity's content (android.R.id.content). A tap on the layer goes
 * to the next page; after the last one, or on remove(), the layer goes away. How many times each
 * label was shown is kept in the SharedPreferences file "NewbieGuide"; a label already shown its
 * count of times is not shown again unless alwaysShow was set.
 */
public class Controller {

    private static final String PREFS = "NewbieGuide";
    private static final int BACKGROUND = 0xB3000000;

    private final Activity activity;
    private final String label;
    private final int showCounts;
    private final boolean alwaysShow;
    private final List<GuidePage> pages;
    private GuideLayout layer;
    private int current = -1;

    Controller(Builder builder) {
        this.activity = builder.activity;
        this.label = builder.label;
        this.showCounts = builder.showCounts;
        this.alwaysShow = builder.alwaysShow;
        this.pages = builder.pages;
    }

    void show() {
        if (activity == null || activity.isFinishing() || pages.isEmpty() || layer != null) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = label == null ? "" : label;
        int shown = prefs.getInt(key, 0);
        if (!alwaysShow && shown >= showCounts) {
            return;
        }
        prefs.edit().putInt(key, shown + 1).apply();

        final ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        layer = new GuideLayout(activity);
        layer.setClickable(true);
        layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(current + 1);
            }
        });
        content.addView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Pages are placed once the layer has its size.
        layer.post(new Runnable() {
            @Override
            public void run() {
                showPage(0);
            }
        });
    }

    private void showPage(int index) {
        if (layer == null) {
            return;
        }
        if (index >= pages.size()) {
            remove();
            return;
        }
        current = index;
        layer.removeAllViews();
        GuidePage page = pages.get(index);
        layer.page = page;
        page.inflate(layer, this);
        layer.invalidate();
    }

    /** Ends the guide at once, whatever page is showing. */
    public void remove() {
        if (layer == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) layer.getParent();
        if (parent != null) {
            parent.removeView(layer);
        }
        layer = null;
    }

    /** The dimmed layer: a translucent dark fill with the current page's highlights cut out. */
    private static class GuideLayout extends FrameLayout {

        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        GuidePage page;

        GuideLayout(Context context) {
            super(context);
            setWillNotDraw(false);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(BACKGROUND);
            if (page != null) {
                List<RectF> rects = page.highLightRects(this);
                for (int i = 0; i < rects.size(); i++) {
                    RectF rect = rects.get(i);
                    float round = page.highLightRound(i);
                    if (round < 0) {
                        canvas.drawOval(rect, clearPaint);
                    } else {
                        canvas.drawRoundRect(rect, round, round, clearPaint);
                    }
                }
            }
            canvas.restoreToCount(save);
            super.onDraw(canvas);
        }
    }
}
