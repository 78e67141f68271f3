/*
 * Stand-in for the ybao PullRefreshView library (com.ybao.pullrefreshview.layout.BaseHeaderView): the
 * refresh header placed as a child of a PullRefreshLayout. Pulling the content down past the header's
 * height and letting go, or calling startRefresh(), puts it in STATE_REFRESHING, keeps it shown and calls
 * OnRefreshListener.onRefresh(this); stopRefresh() returns it to STATE_NONE and hides it. Placed outside a
 * PullRefreshLayout, it takes no height unless refreshing.
 *
 * For subclasses (e.g. the app's widget.refresh.NormalHeaderView): extend this RelativeLayout with the
 * three usual constructors, add the header's own views (arrow, spinner, text) in the constructor, and
 * override onStateChange(int) to show each state:
 *   STATE_NONE (0)               hidden / idle
 *   STATE_PULLING (1)            being pulled, not far enough yet ("pull down to refresh")
 *   STATE_RELEASE_TO_REFRESH (2) pulled far enough ("release to refresh")
 *   STATE_REFRESHING (3)         refreshing ("refreshing...")
 * getState() (and getType(), the same value) returns the current state, so getType() == 0 means no
 * refresh is running. The pull distance that triggers a refresh is the header's measured height
 * (60dp when it has none).
 */
package com.ybao.pullrefreshview.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public class BaseHeaderView extends RelativeLayout {

    public static final int STATE_NONE = 0;
    public static final int STATE_PULLING = 1;
    public static final int STATE_RELEASE_TO_REFRESH = 2;
    public static final int STATE_REFRESHING = 3;

    public interface OnRefreshListener {
        void onRefresh(BaseHeaderView baseHeaderView);
    }

    private int state = STATE_NONE;
    private OnRefreshListener onRefreshListener;

    public BaseHeaderView(Context context) {
        super(context);
    }

    public BaseHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    /** Shows the header and starts a refresh as if the user had pulled; no-op while refreshing. */
    public void startRefresh() {
        if (state == STATE_REFRESHING) {
            return;
        }
        setState(STATE_REFRESHING);
        PullRefreshLayout layout = getPullRefreshLayout();
        if (layout != null) {
            layout.settle();
        }
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    /** Ends the refresh: back to STATE_NONE and the header slides away. */
    public void stopRefresh() {
        setState(STATE_NONE);
        PullRefreshLayout layout = getPullRefreshLayout();
        if (layout != null) {
            layout.settle();
        }
    }

    public int getState() {
        return state;
    }

    /** The current state (STATE_NONE is 0). */
    public int getType() {
        return state;
    }

    /** Pull distance in pixels that arms a refresh. */
    public int getRefreshDistance() {
        int height = getMeasuredHeight();
        return height > 0 ? height : (int) (60 * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Called on every state change, after getState() returns the new state. */
    protected void onStateChange(int state) {
    }

    void setState(int newState) {
        if (state != newState) {
            state = newState;
            onStateChange(newState);
            requestLayout();
        }
    }

    /** Outside a PullRefreshLayout nothing can pull it: it takes no room unless refreshing. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (state != STATE_REFRESHING && getPullRefreshLayout() == null) {
            setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }

    /** Called by the layout when the user lets go. */
    void onRelease() {
        if (state == STATE_RELEASE_TO_REFRESH) {
            startRefresh();
        } else if (state == STATE_PULLING) {
            setState(STATE_NONE);
        }
    }

    private PullRefreshLayout getPullRefreshLayout() {
        ViewParent parent = getParent();
        return parent instanceof PullRefreshLayout ? (PullRefreshLayout) parent : null;
    }
}
