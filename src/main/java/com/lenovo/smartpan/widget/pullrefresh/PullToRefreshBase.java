/*
 * Turns a vertical LinearLayout into a pull-to-refresh container with three children: a
 * zero-height header, the refreshable view taking the rest of the height by weight, and a
 * zero-height footer. Touches go through onInterceptTouchEvent and onTouchEvent, which share
 * mInitialY and mIsBeingDragged. checkStartDrag decides when a drag begins, and onPull grows the
 * header or footer and moves mState between pulling and release-to-refresh. A release either calls
 * startRefreshing, which notifies the listener, or onRefreshComplete, which collapses both ends.
 * While mState is refreshing, canPull refuses every touch, so a new pull can only begin after
 * onRefreshComplete.
 */
package com.lenovo.smartpan.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.smartpan.R;

/**
 * A scrolling view (the "refreshable view") with pull-to-refresh: pulled down while at its top it
 * shows a header and, released far enough, starts a refresh (onPullDownToRefresh); pulled up while
 * at its bottom it does the same with a footer (onPullUpToRefresh). The header or footer stays
 * shown until onRefreshComplete(). Mode picks which ends may be pulled.
 * <p>
 * Subclasses create the refreshable view; one that returns null takes the first child given in
 * the layout file instead.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    /**
     * The finger's travel is divided by this, so the header or footer grows half as fast as the
     * finger moves.
     */
    private static final float FRICTION = 2.0f;
    /**
     * Pull height in dp that a release must reach to start a refresh. The constructor converts it
     * to pixels once, into mTriggerHeight.
     */
    private static final int TRIGGER_DP = 60;

    /**
     * Values of mState. Pulling and release-to-refresh differ only in whether the pulled height
     * has reached mTriggerHeight.
     */
    private static final int STATE_RESET = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    /**
     * DISABLED blocks every pull through canPull. BOTH lets either end be pulled.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The header always exists. The footer stays null until addFooter runs, from the constructor
     * or from onFinishInflate, so the pull-up paths check it for null.
     */
    private final LoadingLayout mHeaderLayout;
    private LoadingLayout mFooterLayout;
    private T mRefreshableView;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mOnRefreshListener;

    private int mState = STATE_RESET;
    /**
     * Which end the current drag or refresh belongs to. On release it picks the end passed to
     * startRefreshing.
     */
    private boolean mPullFromStart = true;
    private boolean mIsBeingDragged = false;
    /**
     * Y of the down event. When a drag starts it is shifted by the touch slop, so the pulled
     * height starts near zero instead of jumping by the slop.
     */
    private float mInitialY;
    private final int mTouchSlop;
    private final int mTriggerHeight;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The finger must move more than this many pixels before a move counts as a drag rather
        // than a tap.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Converts dp to px with rounding. At density 2.0, 60 * 2 + 0.5 = 120.5, which truncates
        // to 120 px.
        mTriggerHeight = (int) (TRIGGER_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        mHeaderLayout = new LoadingLayout(context, true);
        // The header goes first with zero height, so it stays invisible until onPull or
        // startRefreshing gives it height.
        super.addView(mHeaderLayout, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        T view = createRefreshableView(context, attrs);
        if (view != null) {
            mRefreshableView = view;
            // Zero height with weight 1 makes the refreshable view fill whatever space the header
            // and footer leave.
            super.addView(view, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            // The footer is added here only when the subclass supplied a view. Otherwise it waits
            // for onFinishInflate, so it comes after the inflated child.
            addFooter(context);
        }
    }

    /**
     * @return the view that scrolls, or null to take the first child of the layout file
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    @SuppressWarnings("unchecked")
    @Override
    protected void onFinishInflate() {
        // Children from the layout file are added after the constructor, so the header sits at
        // index 0 and the loop skips it. With no other child, mRefreshableView stays null, and
        // both readiness checks then return false, so no pull can start.
        super.onFinishInflate();
        if (mRefreshableView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != mHeaderLayout) {
                    mRefreshableView = (T) child;
                    // Gives the inflated child the same zero-height, weight-1 params as a supplied
                    // view, whatever the layout file gave it.
                    child.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                    break;
                }
            }
            addFooter(getContext());
        }
    }

    private void addFooter(Context context) {
        // The null check keeps a second call from adding another footer.
        if (mFooterLayout == null) {
            mFooterLayout = new LoadingLayout(context, false);
            super.addView(mFooterLayout, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        }
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        // A null mode is stored as DISABLED, so the permits calls later never see null.
        this.mMode = mode == null ? Mode.DISABLED : mode;
    }

    public final Mode getMode() {
        return mMode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.mOnRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return mState == STATE_REFRESHING;
    }

    /**
     * Shows the header refreshing and starts a pull-down refresh, as if the user had pulled.
     */
    public final void setRefreshing() {
        // Does nothing while already refreshing, so the listener is not called twice for one
        // refresh.
        if (!isRefreshing()) {
            startRefreshing(true);
        }
    }

    /**
     * Ends the refresh of either end and hides the header and footer.
     */
    public final void onRefreshComplete() {
        // Also used when a drag is released below the trigger height. It brings both ends back to
        // zero height and pull text, whichever end was active.
        mState = STATE_RESET;
        mIsBeingDragged = false;
        mHeaderLayout.reset();
        if (mFooterLayout != null) {
            mFooterLayout.reset();
        }
    }

    protected boolean isReadyForPullStart() {
        // The view is at its top when it cannot scroll further up (direction -1). A missing
        // refreshable view is never ready.
        return mRefreshableView != null && !mRefreshableView.canScrollVertically(-1);
    }

    protected boolean isReadyForPullEnd() {
        return mRefreshableView != null && !mRefreshableView.canScrollVertically(1);
    }

    private boolean canPull() {
        // Besides the mode, this refuses during a refresh and when disabled. Touches then reach
        // the refreshable view untouched.
        return mMode != Mode.DISABLED && mState != STATE_REFRESHING && isEnabled();
    }

    /**
     * Starts a drag when the finger has moved past the touch slop towards an end that may be
     * pulled and that the refreshable view has reached.
     */
    private void checkStartDrag(float y) {
        // A positive dy means the finger moved down, which pulls the header.
        float dy = y - mInitialY;
        // Inside the slop nothing is decided yet; later moves check again against the same
        // mInitialY.
        if (Math.abs(dy) <= mTouchSlop) {
            return;
        }
        // Example: slop 16 and down at y=100. A move to y=120 gives dy=20 > 16, so a pull from
        // start begins. mInitialY becomes 116, so onPull first sees 4 px of travel, halved to 2.
        if (dy > 0 && mMode.permitsPullFromStart() && isReadyForPullStart()) {
            mPullFromStart = true;
            mIsBeingDragged = true;
            mInitialY += mTouchSlop;
        } else if (dy < 0 && mMode.permitsPullFromEnd() && mFooterLayout != null && isReadyForPullEnd()) {
            mPullFromStart = false;
            mIsBeingDragged = true;
            // For an upward drag the slop is subtracted, which again makes the distance start near
            // zero.
            mInitialY -= mTouchSlop;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When pulling is not allowed, returning false leaves every event to the children.
        if (!canPull()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture records its start point and clears any leftover drag.
                mInitialY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    checkStartDrag(event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
            default:
                break;
        }
        // Once true, the ViewGroup takes the rest of the gesture. The child receives ACTION_CANCEL
        // and later events arrive at onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canPull()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child consumed the down. Returning true keeps the following
                // moves coming here.
                mInitialY = event.getY();
                mIsBeingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    checkStartDrag(event.getY());
                }
                // Checked again because checkStartDrag may have started the drag on this very
                // move.
                if (mIsBeingDragged) {
                    onPull(event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // Past the trigger, the pulled end starts refreshing. Otherwise the layout
                    // collapses as if the refresh had finished.
                    if (mState == STATE_RELEASE_TO_REFRESH) {
                        startRefreshing(mPullFromStart);
                    } else {
                        onRefreshComplete();
                    }
                    return true;
                }
                // An up that ends no drag is not consumed.
                return false;
            default:
                return false;
        }
    }

    private void onPull(float y) {
        // Example: mInitialY 116 and y 256 give (256 - 116) / 2 = 70 px. With a 120 px trigger at
        // density 2, the finger must reach y 356 to arm the refresh.
        int distance = (int) ((y - mInitialY) / FRICTION);
        // Negated for a pull up, so the footer height is positive. Moving back past the start
        // point clamps the height to 0.
        int height = Math.max(0, mPullFromStart ? distance : -distance);
        LoadingLayout layout = mPullFromStart ? mHeaderLayout : mFooterLayout;
        layout.setHeight(height);
        // Recomputed on every move, so dragging back below the trigger returns to pulling and the
        // release will not refresh.
        mState = height >= mTriggerHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULLING;
        layout.showPulling(mState == STATE_RELEASE_TO_REFRESH);
    }

    private void startRefreshing(boolean fromStart) {
        // The state is set first, so canPull blocks touches for the whole refresh.
        mState = STATE_REFRESHING;
        mPullFromStart = fromStart;
        LoadingLayout layout = fromStart ? mHeaderLayout : mFooterLayout;
        // With no footer, the refresh falls back to the header and the pull-down callback.
        if (layout == null) {
            layout = mHeaderLayout;
            fromStart = true;
        }
        // The layout is held at exactly the trigger height, whatever the pull reached, until
        // onRefreshComplete resets it.
        layout.setHeight(mTriggerHeight);
        layout.showRefreshing();
        // Without a listener the layout simply stays refreshing until onRefreshComplete is called.
        if (mOnRefreshListener != null) {
            if (fromStart) {
                mOnRefreshListener.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener.onPullUpToRefresh(this);
            }
        }
    }

    /**
     * The header or footer: a small spinner and a line of text following the pull state.
     */
    private static class LoadingLayout extends LinearLayout {
        /**
         * Picks the refresh texts for the header or the load-more texts for the footer.
         */
        private final boolean isHeader;
        private final ProgressBar mProgressBar;
        private final TextView mTipsTxt;

        LoadingLayout(Context context, boolean isHeader) {
            super(context);
            this.isHeader = isHeader;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            // Spinner size and margin in dp are converted with the same rounding as
            // mTriggerHeight.
            float density = context.getResources().getDisplayMetrics().density;
            mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mProgressBar.setVisibility(GONE);
            LayoutParams barParams = new LayoutParams((int) (20 * density + 0.5f), (int) (20 * density + 0.5f));
            barParams.rightMargin = (int) (8 * density + 0.5f);
            addView(mProgressBar, barParams);
            mTipsTxt = new TextView(context);
            mTipsTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            addView(mTipsTxt, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Starts with the idle pull text and the spinner hidden.
            showPulling(false);
        }

        void setHeight(int height) {
            ViewGroup.LayoutParams params = getLayoutParams();
            // setLayoutParams requests a new layout. It is skipped when the height has not
            // changed, and when no params have been attached yet.
            if (params != null && params.height != height) {
                params.height = height;
                setLayoutParams(params);
            }
        }

        void showPulling(boolean releaseToRefresh) {
            // The spinner shows only while refreshing. Each pull state hides it again.
            mProgressBar.setVisibility(GONE);
            if (isHeader) {
                mTipsTxt.setText(releaseToRefresh ? R.string.release_to_refresh : R.string.pull_to_refresh);
            } else {
                mTipsTxt.setText(releaseToRefresh ? R.string.release_to_load_more : R.string.pull_to_load_more);
            }
        }

        void showRefreshing() {
            mProgressBar.setVisibility(VISIBLE);
            mTipsTxt.setText(isHeader ? R.string.refreshing : R.string.loading_more);
        }

        void reset() {
            // Zero height hides the layout; the text returns to the idle pull wording.
            setHeight(0);
            showPulling(false);
        }
    }
}
