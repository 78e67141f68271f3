/*
 * Wraps a StickyGridHeadersSimpleAdapter in SectionAdapter, which expands the items into a flat
 * list of grid cells: header, header fillers, items and item fillers. Three parallel arrays map
 * each cell back to its kind, adapter position and section. Click listeners and setSelection
 * translate between grid cells and adapter positions through those arrays. dispatchDraw paints the
 * current section's header over the grid after the children and records its bottom in
 * mStickyBottom, which dispatchTouchEvent uses to claim taps on it. Column changes, data changes
 * and toggleHeaderState rebuild the arrays. The data observer is removed on detach and registered
 * again on attach.
 */
package com.lenovo.smartpan.widget.sticky.gridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A GridView whose items are grouped in sections, each under a full-width header row; the header
 * of the section at the top stays pinned while its items scroll under it. Sections come from a
 * StickyGridHeadersSimpleAdapter (other adapters are shown as a plain grid). A header tap is
 * reported to the OnHeaderClickListener; toggleHeaderState folds a section's items away or back.
 * Item click listeners and setSelection use the adapter's own positions.
 */
public class StickyGridHeadersView extends GridView {
    /**
     * Cell kinds stored in mKinds. Fillers are empty cells that pad a row out to the column count.
     */
    private static final int KIND_HEADER = 0;
    private static final int KIND_HEADER_FILLER = 1;
    private static final int KIND_ITEM = 2;
    private static final int KIND_ITEM_FILLER = 3;

    private SectionAdapter mSectionAdapter;
    private OnHeaderClickListener mOnHeaderClickListener;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    /**
     * Header ids of folded sections. setAdapter does not clear this set, so a new adapter that
     * reuses an id starts with that section folded.
     */
    private final Set<Long> mCollapsedHeaders = new HashSet<>();

    /**
     * The last pinned header view, passed back as convertView so it is reused across frames.
     */
    private View mStickyHeader;
    private int mStickySection = -1;
    /**
     * Bottom y of the header pinned in the last frame, or -1 when none was drawn.
     */
    private int mStickyBottom = -1;
    /**
     * Set on a down inside the pinned header. While set, the grid receives none of the gesture.
     */
    private boolean mTouchOnSticky = false;

    public StickyGridHeadersView(Context context) {
        super(context);
        init();
    }

    public StickyGridHeadersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickyGridHeadersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // This class keeps the grid's own item listeners for itself. The public setters store the
        // caller's listeners instead, and these forward to them after translating the position.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSectionAdapter == null) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(parent, view, position, id);
                    }
                    return;
                }
                // Here the position is a grid cell, not an adapter position.
                int kind = mSectionAdapter.kindAt(position);
                if (kind == KIND_ITEM) {
                    if (mOnItemClickListener != null) {
                        // The caller gets the adapter position. The id comes from
                        // SectionAdapter.getItemId, which for items is the delegate's id.
                        mOnItemClickListener.onItemClick(parent, view, mSectionAdapter.originalAt(position), id);
                    }
                } else if (kind == KIND_HEADER || kind == KIND_HEADER_FILLER) {
                    // A header and its fillers fill one whole row that starts at a multiple of the
                    // column count, so rounding down finds the header cell. Example: with 3
                    // columns, a tap on the filler at cell 7 gives 7 - 7 % 3 = 6.
                    int headerPosition = position - position % mSectionAdapter.getColumns();
                    // Child index = cell position minus first visible position. This is null when
                    // the header cell is off screen.
                    View header = getChildAt(headerPosition - getFirstVisiblePosition());
                    performHeaderClick(header, mSectionAdapter.sectionAt(position));
                }
            }
        });
        super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnItemLongClickListener == null) {
                    return false;
                }
                if (mSectionAdapter == null) {
                    return mOnItemLongClickListener.onItemLongClick(parent, view, position, id);
                }
                // Headers and fillers ignore long presses. Only item cells reach the caller.
                if (mSectionAdapter.kindAt(position) != KIND_ITEM) {
                    return false;
                }
                return mOnItemLongClickListener.onItemLongClick(parent, view, mSectionAdapter.originalAt(position), id);
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mSectionAdapter != null) {
            // Unregisters from the old delegate, so its changes no longer rebuild a discarded
            // adapter.
            mSectionAdapter.release();
            mSectionAdapter = null;
        }
        // The pinned view belongs to the old adapter, so it is dropped rather than offered as
        // convertView to the new one.
        mStickyHeader = null;
        mStickySection = -1;
        if (adapter instanceof StickyGridHeadersSimpleAdapter) {
            mSectionAdapter = new SectionAdapter((StickyGridHeadersSimpleAdapter) adapter);
            super.setAdapter(mSectionAdapter);
        } else {
            // For other adapters, mSectionAdapter stays null, and the listeners and setSelection
            // pass positions through unchanged.
            super.setAdapter(adapter);
        }
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mOnItemLongClickListener = listener;
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        this.mOnHeaderClickListener = listener;
    }

    /**
     * Folds the items of the section with this header id away, or shows them again.
     */
    public void toggleHeaderState(long headerId) {
        // remove returns false when the id was absent, in which case it is added, so each call
        // flips the folded state.
        if (!mCollapsedHeaders.remove(headerId)) {
            mCollapsedHeaders.add(headerId);
        }
        if (mSectionAdapter != null) {
            mSectionAdapter.rebuild();
        }
    }

    /**
     * Scrolls to the item at this position of the adapter.
     */
    @Override
    public void setSelection(int position) {
        if (mSectionAdapter != null) {
            // Maps an adapter position to its grid cell. A folded item maps to its section's
            // header row.
            position = mSectionAdapter.wrappedPositionOf(position);
        }
        super.setSelection(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the same max(1, ...) as build, so a column count below 1 is never compared raw.
        // When the resolved count differs from the one the cells were built for, the header and
        // filler rows are misaligned and must be rebuilt.
        if (mSectionAdapter != null && mSectionAdapter.getColumns() != Math.max(1, getNumColumns())) {
            mSectionAdapter.rebuild();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mSectionAdapter != null) {
            // reattach registers again and rebuilds, which picks up data changes made while the
            // view was detached.
            mSectionAdapter.reattach();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mSectionAdapter != null) {
            mSectionAdapter.release();
        }
    }

    private void performHeaderClick(View header, int section) {
        // Section -1 means the position was out of range. The reported id is read from the
        // section's first item.
        if (mOnHeaderClickListener != null && mSectionAdapter != null && section >= 0) {
            playSoundEffect(android.view.SoundEffectConstants.CLICK);
            mOnHeaderClickListener.onHeaderClick(this, header, mSectionAdapter.headerIdOfSection(section));
        }
    }

    private int gridContentWidth() {
        // Prefers the measured width. Before the first measure it falls back to the current width,
        // and it never goes below 0.
        int width = getMeasuredWidth() > 0 ? getMeasuredWidth() : getWidth();
        return Math.max(0, width - getPaddingLeft() - getPaddingRight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Cleared every frame, so touches only hit a header actually drawn in this frame.
        mStickyBottom = -1;
        if (mSectionAdapter == null || getChildCount() == 0 || mSectionAdapter.getCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        View firstChild = getChildAt(0);
        int kind = mSectionAdapter.kindAt(first);
        // When the first visible row is a header row whose top is not above the padding, the real
        // header is fully visible and nothing is pinned.
        if ((kind == KIND_HEADER || kind == KIND_HEADER_FILLER) && firstChild.getTop() >= getPaddingTop()) {
            return;
        }
        int section = mSectionAdapter.sectionAt(first);
        if (section < 0) {
            return;
        }
        // Passes the previous pinned view as convertView, so the delegate can rebind it instead of
        // inflating a new one.
        View header = mSectionAdapter.getStickyHeader(section, mStickyHeader);
        mStickyHeader = header;
        mStickySection = section;
        int width = gridContentWidth();
        // Exactly the content width, with unspecified height, so the header sizes itself to its
        // content.
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = header.getMeasuredHeight();
        header.layout(0, 0, width, height);

        // The next section's header pushes this one up as it arrives.
        int offset = 0;
        int columns = mSectionAdapter.getColumns();
        for (int i = 0; i < getChildCount(); i += 1) {
            int position = first + i;
            // Finds the first later header cell on screen. position % columns == 0 checks that the
            // cell starts its row.
            if (position > first && mSectionAdapter.kindAt(position) == KIND_HEADER
                    && position % columns == 0) {
                int top = getChildAt(i).getTop() - getPaddingTop();
                // Example: height 48 and the next header's top at 30 give offset -18. The pinned
                // header is drawn 18 px higher, so its bottom meets the next header. At a top of
                // 48 or more there is no shift.
                if (top < height) {
                    offset = Math.min(0, top - height);
                }
                break;
            }
        }
        canvas.save();
        // The clip starts at the top padding, so the part pushed above it is not drawn over the
        // padding.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getHeight());
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        header.draw(canvas);
        canvas.restore();
        // The visible bottom of the pinned header, used by dispatchTouchEvent for hit testing.
        mStickyBottom = getPaddingTop() + offset + height;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Decided only on a down, and only when a header was pinned in the last frame and the
            // touch lies between the top padding and its bottom.
            mTouchOnSticky = mStickyBottom > 0 && ev.getY() < mStickyBottom && ev.getY() >= getPaddingTop();
        }
        if (mTouchOnSticky) {
            if (action == MotionEvent.ACTION_UP) {
                mTouchOnSticky = false;
                // Lifting inside the pinned header counts as a header click.
                if (ev.getY() < mStickyBottom) {
                    performHeaderClick(mStickyHeader, mStickySection);
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                mTouchOnSticky = false;
            } else if (action == MotionEvent.ACTION_MOVE && ev.getY() >= mStickyBottom) {
                // A drag out of the pinned header scrolls the grid as usual.
                mTouchOnSticky = false;
                // The grid never saw the real down, so a down made from this move gives it a start
                // point before the move is passed on.
                MotionEvent down = MotionEvent.obtain(ev);
                down.setAction(MotionEvent.ACTION_DOWN);
                super.dispatchTouchEvent(down);
                down.recycle();
                return super.dispatchTouchEvent(ev);
            }
            // Every event of a gesture on the pinned header is consumed here.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OnHeaderClickListener {
        void onHeaderClick(AdapterView<?> parent, View header, long headerId);
    }

    /**
     * Lays the items of the wrapped adapter out in sections: a header row (the header in the first
     * cell, spanning the grid, and empty fillers in the others), the section's items, and empty
     * fillers completing the section's last row.
     */
    private class SectionAdapter extends BaseAdapter {
        private final StickyGridHeadersSimpleAdapter mDelegate;
        /**
         * onChanged rebuilds and notifies a change. onInvalidated rebuilds and then passes the
         * invalidation on to the grid.
         */
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
            }

            @Override
            public void onInvalidated() {
                build();
                notifyDataSetInvalidated();
            }
        };
        /**
         * The column count the cells were built for, which onMeasure compares with the grid's.
         */
        private int mColumns = 1;
        /**
         * Parallel arrays indexed by grid cell: the kind, the adapter position, and the section
         * index. For header cells the position is the section's first item; for item fillers it is
         * its last item.
         */
        private int[] mKinds = new int[0];
        private int[] mOriginals = new int[0];
        private int[] mSections = new int[0];
        /**
         * Adapter position of the first item of each section, indexed by section number.
         */
        private final ArrayList<Integer> mSectionStarts = new ArrayList<>();
        /**
         * Keeps registering and unregistering paired, so repeated release or reattach calls do
         * nothing extra.
         */
        private boolean mRegistered;

        SectionAdapter(StickyGridHeadersSimpleAdapter delegate) {
            this.mDelegate = delegate;
            delegate.registerDataSetObserver(mObserver);
            mRegistered = true;
            build();
        }

        void release() {
            if (mRegistered) {
                mRegistered = false;
                mDelegate.unregisterDataSetObserver(mObserver);
            }
        }

        void reattach() {
            if (!mRegistered) {
                mRegistered = true;
                mDelegate.registerDataSetObserver(mObserver);
                rebuild();
            }
        }

        int getColumns() {
            return mColumns;
        }

        void rebuild() {
            build();
            notifyDataSetChanged();
        }

        private void build() {
            // Example with 3 columns and header ids A,A,A,A,B. A gives a header, 2 fillers, 4
            // items and 2 item fillers (4 % 3 = 1, so fillers at columns 1 and 2). B gives a
            // header, 2 fillers, 1 item and 2 fillers: 15 cells in all.
            mColumns = Math.max(1, getNumColumns());
            ArrayList<int[]> entries = new ArrayList<>();
            mSectionStarts.clear();
            int count = mDelegate.getCount();
            int i = 0;
            while (i < count) {
                int section = mSectionStarts.size();
                mSectionStarts.add(i);
                long headerId = mDelegate.getHeaderId(i);
                int end = i + 1;
                // Only adjacent positions with equal ids join. An id that reappears later starts a
                // new section with its own header.
                while (end < count && mDelegate.getHeaderId(end) == headerId) {
                    end++;
                }
                entries.add(new int[]{KIND_HEADER, i, section});
                for (int c = 1; c < mColumns; c++) {
                    entries.add(new int[]{KIND_HEADER_FILLER, i, section});
                }
                // A folded section keeps its header row but gets no item or item-filler cells.
                if (!mCollapsedHeaders.contains(headerId)) {
                    for (int k = i; k < end; k++) {
                        entries.add(new int[]{KIND_ITEM, k, section});
                    }
                    int rest = (end - i) % mColumns;
                    if (rest != 0) {
                        for (int c = rest; c < mColumns; c++) {
                            entries.add(new int[]{KIND_ITEM_FILLER, end - 1, section});
                        }
                    }
                }
                i = end;
            }
            int size = entries.size();
            mKinds = new int[size];
            mOriginals = new int[size];
            mSections = new int[size];
            for (int p = 0; p < size; p++) {
                int[] entry = entries.get(p);
                mKinds[p] = entry[0];
                mOriginals[p] = entry[1];
                mSections[p] = entry[2];
            }
        }

        int kindAt(int position) {
            // Out-of-range cells read as item fillers, which are disabled and never treated as
            // headers or items.
            return position >= 0 && position < mKinds.length ? mKinds[position] : KIND_ITEM_FILLER;
        }

        int originalAt(int position) {
            return position >= 0 && position < mOriginals.length ? mOriginals[position] : -1;
        }

        int sectionAt(int position) {
            return position >= 0 && position < mSections.length ? mSections[position] : -1;
        }

        long headerIdOfSection(int section) {
            return mDelegate.getHeaderId(mSectionStarts.get(section));
        }

        int wrappedPositionOf(int original) {
            // A linear search over all cells, so its cost grows with the grid.
            for (int p = 0; p < mKinds.length; p++) {
                if (mKinds[p] == KIND_ITEM && mOriginals[p] == original) {
                    return p;
                }
            }
            // A folded or unknown item: its section's header row.
            int section = -1;
            // Takes the last section starting at or before the position. For a negative position,
            // or with no sections, section stays -1, no header matches, and the result is cell 0.
            for (int k = 0; k < mSectionStarts.size() && mSectionStarts.get(k) <= original; k++) {
                section = k;
            }
            for (int p = 0; p < mKinds.length; p++) {
                if (mKinds[p] == KIND_HEADER && mSections[p] == section) {
                    return p;
                }
            }
            return 0;
        }

        View getStickyHeader(int section, View convertView) {
            // Built from the section's first adapter position, with the grid as parent.
            return mDelegate.getHeaderView(mSectionStarts.get(section), convertView, StickyGridHeadersView.this);
        }

        @Override
        public int getCount() {
            return mKinds.length;
        }

        @Override
        public Object getItem(int position) {
            return kindAt(position) == KIND_ITEM ? mDelegate.getItem(originalAt(position)) : null;
        }

        @Override
        public long getItemId(int position) {
            return kindAt(position) == KIND_ITEM ? mDelegate.getItemId(originalAt(position)) : -1;
        }

        @Override
        public int getViewTypeCount() {
            // Two types follow the delegate's own: header wrappers and fillers. The grid therefore
            // never recycles one kind's view as another's.
            return mDelegate.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int kind = kindAt(position);
            if (kind == KIND_HEADER) {
                return mDelegate.getViewTypeCount();
            } else if (kind == KIND_ITEM) {
                int type = mDelegate.getItemViewType(originalAt(position));
                return type == IGNORE_ITEM_VIEW_TYPE ? IGNORE_ITEM_VIEW_TYPE : type;
            }
            return mDelegate.getViewTypeCount() + 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Fillers are disabled, so not every cell is enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int kind = kindAt(position);
            if (kind == KIND_ITEM) {
                return mDelegate.isEnabled(originalAt(position));
            }
            // Header rows stay enabled so taps on them reach the click handler. Item fillers do
            // not.
            return kind != KIND_ITEM_FILLER;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int kind = kindAt(position);
            if (kind == KIND_ITEM) {
                return mDelegate.getView(originalAt(position), convertView, parent);
            }
            if (kind == KIND_HEADER) {
                // A recycled wrapper's current header is offered to the delegate as its
                // convertView.
                HeaderWrapper wrapper = convertView instanceof HeaderWrapper
                        ? (HeaderWrapper) convertView : new HeaderWrapper(getContext());
                View old = wrapper.getChildCount() > 0 ? wrapper.getChildAt(0) : null;
                View header = mDelegate.getHeaderView(originalAt(position), old, wrapper);
                if (header != old) {
                    wrapper.removeAllViews();
                    // A view can have only one parent, and addView would throw if the returned
                    // header were still attached elsewhere.
                    if (header.getParent() instanceof ViewGroup) {
                        ((ViewGroup) header.getParent()).removeView(header);
                    }
                    wrapper.addView(header);
                }
                return wrapper;
            }
            return convertView instanceof FillerView ? convertView : new FillerView(getContext());
        }
    }

    /**
     * Holds a section header and measures as wide as the grid, so the header spans the row that
     * its cell starts.
     */
    private class HeaderWrapper extends FrameLayout {
        HeaderWrapper(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures as wide as the grid content, not the single cell the grid offers, so the
            // header draws across the whole row. The cells to its right are empty fillers.
            int width = gridContentWidth();
            if (width <= 0) {
                // Before the grid has a width, it uses the width offered for the cell.
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            int height = 0;
            if (getChildCount() > 0) {
                View child = getChildAt(0);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = child.getMeasuredHeight();
            }
            setMeasuredDimension(width, height);
        }
    }

    /**
     * An empty cell that is as tall as the cell before it in its row, so the header row and a
     * section's last row keep their height.
     */
    private static class FillerView extends View {
        FillerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Copies the measured height of the grid child just before it. Header fillers copy the
            // wrapper or a filler that copied it, and item fillers copy the last item. At child
            // index 0 the height is 0.
            int height = 0;
            if (getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) getParent();
                int index = parent.indexOfChild(this);
                if (index > 0) {
                    height = parent.getChildAt(index - 1).getMeasuredHeight();
                }
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }
}
