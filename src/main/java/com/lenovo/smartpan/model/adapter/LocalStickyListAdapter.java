/*
 * Binds phone files to a sticky-header list, one row per file showing icon, name, size and
 * modified time, with headers from the date sections held by the base class. Multi-choose mode
 * shows a check box that mirrors the shared selection list and hides the select button. Otherwise
 * the button is shown with its position in the tag, and its clicks go to the listener.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.sticky.listview.StickyListHeadersView;

import java.util.ArrayList;
import java.util.List;

/**
 * List of phone files grouped under date headers (StickyListHeadersView): icon, name, size and
 * time per row, a select box in multi-choose mode, and a select button that enters it.
 */
public class LocalStickyListAdapter extends LocalFileBaseAdapter
        implements StickyListHeadersView.StickyListHeadersAdapter {

    public LocalStickyListAdapter(Context context, List<LocalFile> fileList, ArrayList<LocalFile> selectedList,
                                  OnMultiChooseClickListener listener) {
        super(context, fileList, selectedList, listener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_listview_filelist, parent, false);
            holder = new ViewHolder();
            holder.mIconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.mNameTxt = (TextView) convertView.findViewById(R.id.txt_name);
            holder.mSizeTxt = (TextView) convertView.findViewById(R.id.txt_size);
            holder.mTimeTxt = (TextView) convertView.findViewById(R.id.txt_time);
            holder.mSelectCb = (CheckBox) convertView.findViewById(R.id.cb_select);
            holder.mSelectIBtn = (ImageView) convertView.findViewById(R.id.ibtn_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LocalFile file = mFileList.get(position);
        holder.mNameTxt.setText(file.getName());
        // Folders get an empty size text rather than their length.
        holder.mSizeTxt.setText(file.isDirectory() ? "" : FileUtils.fmtFileSize(file.length()));
        holder.mTimeTxt.setText(FileUtils.formatTime(file.lastModified()));
        showFileIcon(holder.mIconView, file, true);
        if (isMultiChooseModel()) {
            holder.mSelectCb.setVisibility(View.VISIBLE);
            // The checked state is set on every bind because the row may be recycled from another
            // file.
            holder.mSelectCb.setChecked(mSelectedList.contains(file));
            // The select button is null-checked, so a layout without ibtn_select still binds.
            if (holder.mSelectIBtn != null) {
                holder.mSelectIBtn.setVisibility(View.GONE);
            }
        } else {
            holder.mSelectCb.setVisibility(View.GONE);
            if (holder.mSelectIBtn != null) {
                holder.mSelectIBtn.setVisibility(View.VISIBLE);
                // The tag is rewritten on each bind so that a recycled button reports its current
                // position.
                holder.mSelectIBtn.setTag(position);
                // A new listener is attached on each bind; it reads mListener only when clicked,
                // so a null listener makes the click do nothing.
                holder.mSelectIBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onClick(v);
                        }
                    }
                });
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
        // Unlike the grid header, there is no empty-list check: with titles present, the header
        // shows whatever title getSection gives, which is title 0 when the position is out of
        // range.
        if (mSectionLetters != null && mSectionLetters.length > 0) {
            holder.mHeaderTxt.setVisibility(View.VISIBLE);
            String letter = mSectionLetters[getSection(position)];
            // A title beginning with 1970, the year of a zero timestamp, is shown as the
            // unknown-date text.
            holder.mHeaderTxt.setText(letter.startsWith("1970") ? Constants.PHOTO_DATE_UNKNOWN : letter);
        } else {
            holder.mHeaderTxt.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows sharing a date title share one header; unmatched files join the first section.
        return getSection(position);
    }

    private static class HeaderViewHolder {
        TextView mHeaderTxt;
    }

    private static class ViewHolder {
        ImageView mIconView;
        TextView mNameTxt;
        TextView mSizeTxt;
        TextView mTimeTxt;
        CheckBox mSelectCb;
        ImageView mSelectIBtn;
    }
}
