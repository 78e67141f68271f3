/*
 * Binds phone files to a sticky-header grid, one cell per file, with headers taken from the date
 * sections held by the base class. The file type given at construction decides, for every cell,
 * whether the photo layout is used, with square previews sized from the screen width and column
 * count, or the plain layout with a name. Outside multi-choose mode, a long press on the icon goes
 * to the listener with the position in the view's tag. In that mode the long press is removed and
 * a check box mirrors the shared selection list.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.sticky.gridview.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of phone files under date headers (StickyGridHeadersView). Pictures and videos show square
 * previews sized to the screen width; other types show their icon and name. A select box shows in
 * multi-choose mode; a long press on a cell's icon enters it.
 */
public class LocalStickyGridAdapter extends LocalFileBaseAdapter implements StickyGridHeadersSimpleAdapter {

    private int numColumns = 4;
    private final LocalFileType mFileType;

    public LocalStickyGridAdapter(LocalFileType fileType, Context context, List<LocalFile> fileList,
                                  ArrayList<LocalFile> selectedList, OnMultiChooseClickListener listener) {
        super(context, fileList, selectedList, listener);
        this.mFileType = fileType;
    }

    public void setNumColumns(int numColumns) {
        // Clamped to at least 1 so that the cell size division never divides by zero.
        this.numColumns = numColumns < 1 ? 1 : numColumns;
    }

    private boolean isMedia() {
        return mFileType == LocalFileType.PICTURE || mFileType == LocalFileType.VIDEO;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Since mFileType never changes, every recycled view already has the layout this call
            // would inflate.
            convertView = mInflater.inflate(isMedia() ? R.layout.item_gridview_filelist_photo
                    : R.layout.item_gridview_filelist, parent, false);
            holder = new ViewHolder();
            holder.mIconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.mNameTxt = (TextView) convertView.findViewById(R.id.txt_name);
            // The check box is used unguarded below, so both layouts need cb_select; the name view
            // is null-checked because a layout may lack txt_name.
            holder.mSelectCb = (CheckBox) convertView.findViewById(R.id.cb_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LocalFile file = mFileList.get(position);
        showFileIcon(holder.mIconView, file, false);
        if (holder.mNameTxt != null) {
            holder.mNameTxt.setText(file.getName());
        }
        if (isMultiChooseModel()) {
            holder.mSelectCb.setVisibility(View.VISIBLE);
            holder.mSelectCb.setChecked(mSelectedList.contains(file));
            // Recycled cells may still carry a long-click listener from normal mode, so it is
            // cleared here.
            holder.mIconView.setOnLongClickListener(null);
            holder.mIconView.setLongClickable(false);
        } else {
            holder.mSelectCb.setVisibility(View.GONE);
            holder.mIconView.setTag(position);
            holder.mIconView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Without a listener the long press is not consumed and falls back to default
                    // handling.
                    if (mListener != null) {
                        mListener.onClick(v);
                        return true;
                    }
                    return false;
                }
            });
        }

        if (isMedia()) {
            // Square cells: the screen width less 30dp of margins, split into the columns.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            ViewGroup.LayoutParams lp = holder.mIconView.getLayoutParams();
            if (lp != null) {
                // For example, a screen 1080 px wide with dipToPx(30) = 90 and 4 columns gives
                // (1080 - 90) / 4 = 247 px; integer division drops the remainder.
                lp.width = (dm.widthPixels - Utils.dipToPx(30)) / numColumns;
                lp.height = (dm.widthPixels - Utils.dipToPx(30)) / numColumns;
                holder.mIconView.setLayoutParams(lp);
            }
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_timeline_header, parent, false);
            holder = new HeaderViewHolder();
            holder.mHeaderTxt = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // getSection returns 0 when no title matches, so with at least one title the lookup stays
        // in range.
        if (mSectionLetters != null && mSectionLetters.length > 0 && !mFileList.isEmpty()) {
            holder.mHeaderTxt.setVisibility(View.VISIBLE);
            String letter = mSectionLetters[getSection(position)];
            holder.mHeaderTxt.setText(letter.startsWith("1970") ? Constants.PHOTO_DATE_UNKNOWN : letter);
        } else {
            holder.mHeaderTxt.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Cells with the same date title get the same id and share one header; files whose title
        // is missing from the sections land under the first one.
        return getSection(position);
    }

    private static class HeaderViewHolder {
        TextView mHeaderTxt;
    }

    private static class ViewHolder {
        ImageView mIconView;
        TextView mNameTxt;
        CheckBox mSelectCb;
    }
}
