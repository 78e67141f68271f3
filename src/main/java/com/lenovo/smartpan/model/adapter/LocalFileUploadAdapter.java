/*
 * Binds local device files to rows of either a list or a grid layout, chosen once by the
 * constructor flag. In list layout each bind fills name, time and size text and sets the icon
 * through showFileIcon; in grid layout only the icon and checkbox are set. In select mode the
 * checkbox is ticked by testing membership in the selected list shared with the caller, which the
 * adapter reads but never changes. Calling setSelectMode redraws every row so the checkboxes
 * appear or disappear together.
 */
package com.lenovo.smartpan.model.adapter;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;

public class LocalFileUploadAdapter extends BaseQuickAdapter<LocalFile, BaseViewHolder> {
    /**
     * Owned by the caller, which adds and removes entries; rows only call contains on it, so
     * LocalFile equality decides which rows appear checked.
     */
    private ArrayList<LocalFile> mSelectedList;
    public boolean isSelectMode = false;
    private boolean isListView = true;

    public LocalFileUploadAdapter(int layoutResId, ArrayList<LocalFile> data, ArrayList<LocalFile> selectedList, boolean isList) {
        super(layoutResId, data);
        mSelectedList = selectedList;
        isListView = isList;
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, LocalFile item) {
        if (isListView) {
            helper.setText(R.id.txt_name, item.getName());
            helper.setText(R.id.txt_time, FileUtils.formatTime(item.lastModified()));
            // Directories get an empty size string instead of a formatted length.
            helper.setText(R.id.txt_size, item.isDirectory() ? "" : FileUtils.fmtFileSize(item.length()));
            ImageView imageView = helper.getView(R.id.iv_icon);
            showFileIcon(imageView, item);
            if (isSelectMode) {
                // setVisible switches between VISIBLE and INVISIBLE, so the hidden control still
                // keeps its space in the row.
                helper.setVisible(R.id.ibtn_select, false);
                helper.setVisible(R.id.cb_select, true);
                helper.setChecked(R.id.cb_select, getSelectedList().contains(item));
            } else {
                helper.setVisible(R.id.ibtn_select, true);
                helper.setVisible(R.id.cb_select, false);
            }
            // Runs after the select-mode branch so it overrides it: a directory row drops both
            // controls with GONE in either mode and can never be ticked.
            if (item.isDirectory()) {
                helper.setGone(R.id.ibtn_select, false);
                helper.setGone(R.id.cb_select, false);
            }
        } else {
            ImageView imageView = helper.getView(R.id.iv_icon);
            showFileIcon(imageView, item);
            if (isSelectMode) {
                helper.setVisible(R.id.cb_select, true);
                helper.setChecked(R.id.cb_select, getSelectedList().contains(item));
            } else {
                helper.setVisible(R.id.cb_select, false);
            }
        }

    }

    /**
     * Returns null outside select mode; convert only calls it inside select mode, so binding never
     * dereferences null here.
     */
    public ArrayList<LocalFile> getSelectedList() {
        if (isSelectMode == true) {
            return mSelectedList;
        } else {
            return null;
        }
    }

    private void showFileIcon(ImageView iv, LocalFile item) {
        // Cancels any request still attached to this recycled view so an earlier row's image
        // cannot land on it later.
        Glide.with(mContext).clear(iv);
        // The checks go by file name in this order; only a directory whose name matches none of
        // them gets the folder icon, and any other file gets the icon FileUtils picks from its
        // name.
        if (FileUtils.isGifFile(item.getName())) {
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.file_icon_pic)
                    .error(R.drawable.file_icon_pic)
                    .centerCrop();
            Glide.with(mContext).load(Uri.fromFile(item.getFile())).apply(options).into(iv);
        } else if (FileUtils.isPictureFile(item.getName())) {
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.file_icon_pic)
                    .error(R.drawable.file_icon_pic)
                    .centerCrop();
            Glide.with(mContext).load(Uri.fromFile(item.getFile())).apply(options).into(iv);
        } else if (FileUtils.isVideoFile(item.getName())) {
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.file_icon_video)
                    .error(R.drawable.file_icon_video)
                    .centerCrop();
            Glide.with(mContext).load(Uri.fromFile(item.getFile())).apply(options).into(iv);
        } else if (item.isDirectory()) {
            iv.setImageResource(R.drawable.file_icon_folder);
        } else {
            iv.setImageResource(FileUtils.fmtFileIcon(item.getName()));
        }
    }

    @Override
    public long getItemId(int position) {
        // Item ids equal positions, so an id names a slot rather than a file and changes when
        // items shift.
        return position;
    }

}
