/*
 * Draws a list whose rows carry a section header above the first item of each run of equal header
 * ids, and draws one more copy of the current section's header over the top of the list.
 * setAdapter wraps a StickyListHeadersAdapter in WrapperAdapter, whose getView builds each row as
 * a SectionItemView holding the delegate's header and item views; any other adapter is passed to
 * ListView unchanged. After the list's own children are drawn, dispatchDraw asks the adapter for
 * the header of the first visible item, keeps that view and its id until the id changes, and
 * shifts it up when the next section's first row reaches it.
 */
package com.lenovo.smartpan.widget.sticky.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose items are grouped under section headers. When the adapter implements
 * StickyListHeadersAdapter, the first item of each section carries its header above it, and the
 * header of the topmost section stays pinned at the top while its items scroll (pushed up by the
 * next section's header). Item positions are the adapter's own positions.
 */
public class StickyListHeadersView extends ListView {

    /**
     * Adapter of a StickyListHeadersView: items with the same header id form one section and must
     * be next to each other.
     */
    public interface StickyListHeadersAdapter extends ListAdapter {
        View getHeaderView(int position, View convertView, ViewGroup parent);

        long getHeaderId(int position);
    }

    private StickyListHeadersAdapter mStickyAdapter;
    private View mPinnedHeader;
    /**
     * Id of the section mPinnedHeader was built for; dispatchDraw compares it with the first
     * visible item's header id to decide whether a new header view is needed.
     */
    private long mPinnedHeaderId = Long.MIN_VALUE;

    public StickyListHeadersView(Context context) {
        super(context);
    }

    public StickyListHeadersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Drops the previous adapter's pinned view so the next dispatchDraw asks the new adapter
        // for one instead of reusing a foreign view.
        mPinnedHeader = null;
        mPinnedHeaderId = Long.MIN_VALUE;
        if (adapter instanceof StickyListHeadersAdapter) {
            mStickyAdapter = (StickyListHeadersAdapter) adapter;
            // The list itself sees only the wrapper, so its rows are SectionItemViews, while
            // dispatchDraw reads mStickyAdapter directly with unwrapped adapter positions.
            super.setAdapter(new WrapperAdapter(mStickyAdapter));
        } else {
            mStickyAdapter = null;
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mStickyAdapter == null || mStickyAdapter.getCount() == 0 || getChildCount() == 0) {
            return;
        }
        // Converts the list position to an adapter position by subtracting rows added with
        // addHeaderView; while such a row is at the top, first is negative and nothing is pinned.
        // Example: two list headers and first visible position 5 give adapter position 3.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (first < 0 || first >= mStickyAdapter.getCount()) {
            return;
        }
        long headerId = mStickyAdapter.getHeaderId(first);
        // Only a change of section asks for a new header view, and the old one is passed as
        // convertView so the adapter can rebind it.
        if (mPinnedHeader == null || headerId != mPinnedHeaderId) {
            mPinnedHeader = mStickyAdapter.getHeaderView(first, mPinnedHeader, this);
            mPinnedHeaderId = headerId;
        }
        if (mPinnedHeader == null) {
            return;
        }
        // The header gets the content width exactly and any height it wants, and is laid out at
        // 0,0; the padding is applied by the canvas translate below instead.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int headerHeight = mPinnedHeader.getMeasuredHeight();
        mPinnedHeader.layout(0, 0, width, headerHeight);

        // The next section's first item pushes the pinned header up.
        int offset = 0;
        // Child i holds adapter position first + i; the scan stops at the first row of another
        // section. If that row's top is above the header's bottom, the header moves up by the
        // difference: a 48 px header and a row top of 30 give offset -18. Same-section rows or
        // running past the end leave offset 0.
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position >= mStickyAdapter.getCount()) {
                break;
            }
            if (mStickyAdapter.getHeaderId(position) != headerId) {
                int top = getChildAt(i).getTop();
                if (top < headerHeight) {
                    offset = top - headerHeight;
                }
                break;
            }
        }
        // Saving and restoring keeps the translate from affecting anything drawn on the canvas
        // after the pinned header.
        int saved = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        mPinnedHeader.draw(canvas);
        canvas.restoreToCount(saved);
    }

    /**
     * Puts the header above the first item of each section.
     */
    private static class WrapperAdapter extends BaseAdapter {
        private final StickyListHeadersAdapter mDelegate;

        WrapperAdapter(StickyListHeadersAdapter delegate) {
            this.mDelegate = delegate;
            // The list observes only the wrapper, so the delegate's change and invalidation events
            // are forwarded to make the list refresh.
            delegate.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return mDelegate.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mDelegate.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mDelegate.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mDelegate.hasStableIds();
        }

        @Override
        public boolean isEnabled(int position) {
            return mDelegate.isEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            return mDelegate.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mDelegate.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SectionItemView wrapper;
            View oldItem = null;
            View oldHeader = null;
            // A recycled row hands back both its item and its header, the header kept even while
            // hidden, so the delegate can rebind rather than inflate.
            if (convertView instanceof SectionItemView) {
                wrapper = (SectionItemView) convertView;
                oldItem = wrapper.item;
                oldHeader = wrapper.header;
            } else {
                wrapper = new SectionItemView(parent.getContext());
            }
            View item = mDelegate.getView(position, oldItem, wrapper);
            // A position starts a section when it is 0 or its header id differs from the previous
            // position's; ids 7, 7, 9 give headers at positions 0 and 2.
            boolean showHeader = position == 0
                    || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1);
            View header = showHeader ? mDelegate.getHeaderView(position, oldHeader, wrapper) : null;
            wrapper.bind(header, item);
            if (!showHeader) {
                // Keep the unused header for the next reuse.
                wrapper.header = oldHeader;
            }
            return wrapper;
        }
    }

    /**
     * One list row: an optional section header above the adapter's item view. Its tag and child
     * lookups reach the item view as usual (findViewById searches both).
     */
    private static class SectionItemView extends LinearLayout {
        View header;
        View item;

        SectionItemView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        /**
         * Rebuilds the children on every bind: the header first when given, then the item, both
         * full width.
         */
        void bind(View newHeader, View newItem) {
            removeAllViews();
            if (newHeader != null) {
                // A view may still sit in another row; addView throws for a view that already has
                // a parent, so it is removed from there first.
                detach(newHeader);
                addView(newHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            detach(newItem);
            addView(newItem, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Set to null when no header is shown; getView then puts the old header back into this
            // field.
            this.header = newHeader;
            this.item = newItem;
        }

        private static void detach(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }
}
