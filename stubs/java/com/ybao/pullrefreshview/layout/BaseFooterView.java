/*
 * Stand-in for the ybao PullRefreshView library (com.ybao.pullrefreshview.layout.BaseFooterView): the
 * load-more footer placed as a child of a PullRefreshLayout. Pulling the content up past its end by the
 * footer's height and letting go puts it in STATE_LOADING, keeps it shown and calls
 * OnLoadListener.onLoad(this); stopLoad() returns it to STATE_NONE and hides it. Placed outside a
 * PullRefreshLayout, it takes no height unless loading.
 *
 * For subclasses (e.g. the app's widget.refresh.NormalFooterView): extend this RelativeLayout with the
 * three usual constructors, add the footer's own views in the constructor, and override
 * onStateChange(int) to show each state:
 *   STATE_NONE (0)            hidden / idle
 *   STATE_PULLING (1)         being pulled, not far enough yet ("pull up to load more")
 *   STATE_RELEASE_TO_LOAD (2) pulled far enough ("release to load")
 *   STATE_LOADING (3)         loading ("loading...")
 * getState() returns the current state. The pull distance that triggers loading is the footer's
 * measured height (60dp when it has none).
 */
package com.ybao.pullrefreshview.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public class BaseFooterView extends RelativeLayout {

    public static final int STATE_NONE = 0;
    public static final int STATE_PULLING = 1;
    public static final int STATE_RELEASE_TO_LOAD = 2;
    public static final int STATE_LOADING = 3;

    public interface OnLoadListener {
        void onLoad(BaseFooterView baseFooterView);
    }

    private int state = STATE_NONE;
    private OnLoadListener onLoadListener;

    public BaseFooterView(Context context) {
        super(context);
    }

    public BaseFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.onLoadListener = listener;
    }

    /** Ends loading: back to STATE_NONE and the footer slides away. */
    public void stopLoad() {
        setState(STATE_NONE);
        PullRefreshLayout layout = getPullRefreshLayout();
        if (layout != null) {
            layout.settle();
        }
    }

    public int getState() {
        return state;
    }

    /** Pull distance in pixels that arms loading. */
    public int getLoadDistance() {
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

    /** Outside a PullRefreshLayout nothing can pull it: it takes no room unless loading. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (state != STATE_LOADING && getPullRefreshLayout() == null) {
            setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }

    /** Called by the layout when the user lets go. */
    void onRelease() {
        if (state == STATE_RELEASE_TO_LOAD) {
            setState(STATE_LOADING);
            PullRefreshLayout layout = getPullRefreshLayout();
            if (layout != null) {
                layout.settle();
            }
            if (onLoadListener != null) {
                onLoadListener.onLoad(this);
            }
        } else if (state == STATE_PULLING) {
            setState(STATE_NONE);
        }
    }

    private PullRefreshLayout getPullRefreshLayout() {
        ViewParent parent = getParent();
        return parent instanceof PullRefreshLayout ? (PullRefreshLayout) parent : null;
    }
}
