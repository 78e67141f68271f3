/*
 * Stand-in for the ybao PullRefreshView library (com.ybao.pullrefreshview.layout.PullRefreshLayout): a
 * container for one scrolling content view (RecyclerView, ListView, ...) plus an optional BaseHeaderView
 * and BaseFooterView child, in any order. The content fills the layout; the header sits just above it
 * and the footer just below, out of sight. Dragging down while the content is at its top pulls the
 * header into view (refresh on release past the header's height); dragging up while the content is at
 * its end pulls the footer in (load on release past the footer's height). The header stays shown while
 * refreshing, the footer while loading; stopRefresh()/stopLoad() slide them away. Other children are
 * laid out like content, on top of each other (FrameLayout-style, margins honoured).
 */
package com.ybao.pullrefreshview.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class PullRefreshLayout extends ViewGroup {

    /** Fraction of the finger's travel the header/footer follows. */
    private static final float DRAG_RATE = 0.5f;
    private static final int SETTLE_DURATION = 250;

    private BaseHeaderView headerView;
    private BaseFooterView footerView;
    private final int touchSlop;
    private float downY;
    private boolean dragging;
    /** 1 while pulling the header down, -1 while pulling the footer up. */
    private int dragDirection;
    private ValueAnimator settleAnimator;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof BaseHeaderView) {
            headerView = (BaseHeaderView) child;
        } else if (child instanceof BaseFooterView) {
            footerView = (BaseFooterView) child;
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child == headerView) {
            headerView = null;
        } else if (child == footerView) {
            footerView = null;
        }
    }

    private boolean isContent(View child) {
        return child != headerView && child != footerView;
    }

    // ---- measure / layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || !isContent(child)) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();
        int width = resolveSize(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec);
        int height = resolveSize(Math.max(maxHeight, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);

        int innerWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(),
                MeasureSpec.EXACTLY);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (headerView != null && headerView.getVisibility() != GONE) {
            headerView.measure(innerWidth, getChildMeasureSpec(unspecified, 0, headerView.getLayoutParams().height));
        }
        if (footerView != null && footerView.getVisibility() != GONE) {
            footerView.measure(innerWidth, getChildMeasureSpec(unspecified, 0, footerView.getLayoutParams().height));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || !isContent(child)) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childLeft = left + lp.leftMargin;
            int childTop = top + lp.topMargin;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
        }
        if (headerView != null && headerView.getVisibility() != GONE) {
            headerView.layout(left, top - headerView.getMeasuredHeight(),
                    left + headerView.getMeasuredWidth(), top);
        }
        if (footerView != null && footerView.getVisibility() != GONE) {
            footerView.layout(left, bottom, left + footerView.getMeasuredWidth(),
                    bottom + footerView.getMeasuredHeight());
        }
        if (!dragging && (settleAnimator == null || !settleAnimator.isRunning())) {
            scrollTo(0, restingScrollY());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p)
                : new MarginLayoutParams(p);
    }

    // ---- settling ----

    /** Scroll offset when nobody drags: header shown while refreshing, footer while loading. */
    private int restingScrollY() {
        if (headerView != null && headerView.getState() == BaseHeaderView.STATE_REFRESHING) {
            return -headerView.getMeasuredHeight();
        }
        if (footerView != null && footerView.getState() == BaseFooterView.STATE_LOADING) {
            return footerView.getMeasuredHeight();
        }
        return 0;
    }

    /** Slides to the resting offset for the current header/footer states. */
    void settle() {
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        if (dragging) {
            return;
        }
        int from = getScrollY();
        int to = restingScrollY();
        if (from == to) {
            return;
        }
        settleAnimator = ValueAnimator.ofInt(from, to);
        settleAnimator.setDuration(SETTLE_DURATION);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        settleAnimator.start();
    }

    // ---- touch ----

    /** Whether a content child (or a visible scrolling view inside it) can still scroll in direction. */
    private boolean canContentScroll(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isContent(child) && canScroll(child, direction)) {
                return true;
            }
        }
        return false;
    }

    private static boolean canScroll(View view, int direction) {
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean tryStartDrag(float y) {
        float dy = y - downY;
        boolean headerIdle = headerView == null || headerView.getState() != BaseHeaderView.STATE_REFRESHING;
        boolean footerIdle = footerView == null || footerView.getState() != BaseFooterView.STATE_LOADING;
        if (!headerIdle || !footerIdle) {
            return false;
        }
        if (dy > touchSlop && headerView != null && headerView.getVisibility() != GONE && !canContentScroll(-1)) {
            dragDirection = 1;
        } else if (dy < -touchSlop && footerView != null && footerView.getVisibility() != GONE
                && !canContentScroll(1)) {
            dragDirection = -1;
        } else {
            return false;
        }
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        // Start measuring the pull from where the slop was crossed.
        downY = y;
        dragging = true;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging || tryStartDrag(ev.getY());
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !tryStartDrag(ev.getY())) {
                    return true;
                }
                drag(ev.getY() - downY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (dragDirection > 0 && headerView != null) {
                        headerView.onRelease();
                    } else if (dragDirection < 0 && footerView != null) {
                        footerView.onRelease();
                    }
                    settle();
                }
                return true;
            default:
                return true;
        }
    }

    private void drag(float dy) {
        if (dragDirection > 0) {
            int offset = (int) Math.max(0, dy * DRAG_RATE);
            scrollTo(0, -offset);
            headerView.setState(offset == 0 ? BaseHeaderView.STATE_NONE
                    : offset >= headerView.getRefreshDistance() ? BaseHeaderView.STATE_RELEASE_TO_REFRESH
                    : BaseHeaderView.STATE_PULLING);
        } else {
            int offset = (int) Math.max(0, -dy * DRAG_RATE);
            scrollTo(0, offset);
            footerView.setState(offset == 0 ? BaseFooterView.STATE_NONE
                    : offset >= footerView.getLoadDistance() ? BaseFooterView.STATE_RELEASE_TO_LOAD
                    : BaseFooterView.STATE_PULLING);
        }
    }
}
