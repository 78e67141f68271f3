// Stand-in for the hubert NewbieGuide library (com.app.hubert.guide), written from its callers.
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnLayoutInflatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the hubert NewbieGuide library: one screen of a guide, made of highlighted views
 * (each with its optional RelativeGuide layout) and a full-screen layout drawn over them.
 */
public class GuidePage {

    private final List<HighLight> highLights = new ArrayList<>();
    private int layoutRes;
    private OnLayoutInflatedListener onLayoutInflatedListener;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    public GuidePage addHighLight(View view, HighLight.Shape shape, int round, int padding,
                                  RelativeGuide relativeGuide) {
        highLights.add(new HighLight(view, shape, round, padding, relativeGuide));
        return this;
    }

    public GuidePage setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public GuidePage setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.onLayoutInflatedListener = listener;
        return this;
    }

    /** The highlighted areas in the container's coordinates, for the dimmed background. */
    public List<RectF> highLightRects(View container) {
        List<RectF> rects = new ArrayList<>();
        for (HighLight highLight : highLights) {
            if (highLight.view != null) {
                rects.add(highLight.rectIn(container));
            }
        }
        return rects;
    }

    /** Corner radius of the i-th highlight; -1 asks for a circle. */
    public float highLightRound(int i) {
        int n = 0;
        for (HighLight highLight : highLights) {
            if (highLight.view == null) {
                continue;
            }
            if (n++ == i) {
                if (highLight.shape == HighLight.Shape.CIRCLE || highLight.shape == HighLight.Shape.OVAL) {
                    return -1;
                }
                return highLight.shape == HighLight.Shape.ROUND_RECTANGLE ? highLight.round : 0;
            }
        }
        return 0;
    }

    /**
     * Fills the container with this page: the relative guides beside their views, then the
     * page's layout over the whole container, then tells the listener.
     */
    public void inflate(FrameLayout container, Controller controller) {
        for (HighLight highLight : highLights) {
            if (highLight.view != null && highLight.relativeGuide != null) {
                highLight.relativeGuide.addTo(container, highLight.rectIn(container));
            }
        }
        if (layoutRes != 0) {
            View view = LayoutInflater.from(container.getContext()).inflate(layoutRes, container, false);
            container.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (onLayoutInflatedListener != null) {
                onLayoutInflatedListener.onLayoutInflated(view, controller);
            }
        }
    }
}
