/*
 * ScrollView subclass that reads touches in dispatchTouchEvent before ScrollView handles them.
 * When the scroll position is at an edge and the finger moves outward, it shifts the first child
 * with translationY instead of scrolling. On release it animates that shift back to zero. The
 * fields startY and pulling carry one gesture from event to event, and ACTION_DOWN resets both.
 */
package com.lenovo.smartpan.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

/**
 * ScrollView that lets its content be pulled past the top or bottom edge (by half the finger's
 * way) and springs back when released.
 */
public class ReboundScrollView extends ScrollView {
    private static final float PULL_RATIO = 0.5f;
    private static final long REBOUND_DURATION = 300;

    private View contentView;
    private float startY;
    private boolean pulling = false;

    public ReboundScrollView(Context context) {
        super(context);
        init();
    }

    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReboundScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The platform's edge glow is turned off, so the pull is the only feedback at an edge.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // This also catches a child added in code. ScrollView holds a single child, so this is the
        // same view that onFinishInflate picks up.
        contentView = child;
    }

    private boolean isAtTop() {
        return getScrollY() == 0;
    }

    private boolean isAtBottom() {
        // Content no taller than the view counts as already at the bottom, and scroll 0 counts as
        // the top, so short content can be pulled both ways. Example: content 1500, view 1000,
        // scroll 500 gives 1500 ≤ 1500, so it is at the bottom.
        return contentView == null || contentView.getHeight() <= getHeight() + getScrollY();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // startY moves with the finger on each move that is not a pull, so the pull is
                // measured from where the edge was reached, not from where the finger went down.
                float delta = ev.getY() - startY;
                if ((delta > 0 && isAtTop()) || (delta < 0 && isAtBottom())) {
                    pulling = true;
                    // The content follows half the finger's travel: a 200 px drag at the top moves
                    // it 100 px. Returning true keeps the move from ScrollView, so it does not
                    // scroll during the pull.
                    contentView.setTranslationY(delta * PULL_RATIO);
                    return true;
                } else {
                    if (pulling) {
                        // moved back inside the content: hand over to normal scrolling
                        pulling = false;
                        contentView.setTranslationY(0);
                    }
                    startY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // The release is consumed so ScrollView does not start a fling from it, and
                    // the content springs back.
                    rebound();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void rebound() {
        // Animates from the current offset to 0 over 300 ms, slowing down towards the end.
        ObjectAnimator animator = ObjectAnimator.ofFloat(contentView, "translationY",
                contentView.getTranslationY(), 0f);
        animator.setDuration(REBOUND_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }
}
