package com.lenovo.smartpan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lenovo.smartpan.widget.pullrefresh.PullToRefreshBase;

/**
 * Pull-to-refresh around the list or grid given as its child in the layout file: pulling down at
 * the top calls the header listener, pulling up at the bottom the footer listener; each end can be
 * pulled only once its listener is set. The refresh shows until onHeaderRefreshComplete() or
 * onFooterRefreshComplete().
 */
public class PullToRefreshView extends PullToRefreshBase<View> {
    private OnHeaderRefreshListener mHeaderListener;
    private OnFooterRefreshListener mFooterListener;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMode(Mode.DISABLED);
        setOnRefreshListener(new OnRefreshListener2<View>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<View> refreshView) {
                if (mHeaderListener != null) {
                    mHeaderListener.onHeaderRefresh(PullToRefreshView.this);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<View> refreshView) {
                if (mFooterListener != null) {
                    mFooterListener.onFooterRefresh(PullToRefreshView.this);
                }
            }
        });
    }

    /** The child of the layout file is the refreshable view. */
    @Override
    protected View createRefreshableView(Context context, AttributeSet attrs) {
        return null;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        this.mHeaderListener = listener;
        updateMode();
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        this.mFooterListener = listener;
        updateMode();
    }

    private void updateMode() {
        if (mHeaderListener != null && mFooterListener != null) {
            setMode(Mode.BOTH);
        } else if (mHeaderListener != null) {
            setMode(Mode.PULL_FROM_START);
        } else if (mFooterListener != null) {
            setMode(Mode.PULL_FROM_END);
        } else {
            setMode(Mode.DISABLED);
        }
    }

    /** Shows the header refreshing and calls the header listener, as if the user had pulled. */
    public void headerRefreshing() {
        setRefreshing();
    }

    public void onHeaderRefreshComplete() {
        onRefreshComplete();
    }

    public void onFooterRefreshComplete() {
        onRefreshComplete();
    }

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }
}
