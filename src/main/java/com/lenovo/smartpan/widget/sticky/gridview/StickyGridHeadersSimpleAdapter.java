package com.lenovo.smartpan.widget.sticky.gridview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter for StickyGridHeadersView: besides the cells it names, for each item, the section it
 * belongs to (items of one section are adjacent and share a header id) and draws that section's
 * header.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
    /**
     * @return the id of the section of the item at position
     */
    long getHeaderId(int position);

    /**
     * @return the header view of the section of the item at position
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
