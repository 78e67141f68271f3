/*
 * Lists files of a USB mass-storage volume and switches each row between a single-item action
 * button and a selection checkbox. The selection list is the same object the caller passes in, so
 * the caller and selectAllItem both change and read it. It is exposed through getSelectedList only
 * while select mode is on. In upload mode directories get neither control, so they cannot be
 * picked.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.github.mjdev.libaums.fs.UsbFile;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;

public class UsbFileListAdapter extends BaseQuickAdapter<UsbFile, BaseViewHolder> {
    private static final String TAG = UsbFileListAdapter.class.getSimpleName();
    /**
     * Read by convert on every bind; change it through setSelectMode so the rows redraw.
     */
    public boolean isSelectMode = false;
    public ArrayList<UsbFile> mFileList;
    private ArrayList<UsbFile> mSelectedList;
    private boolean isUpload;

    public UsbFileListAdapter(Context mContext, boolean isUpload, ArrayList<UsbFile> fileList, ArrayList<UsbFile> selectedList) {
        super(R.layout.item_listview_filelist,fileList);
        this.mContext = mContext;
        this.isUpload = isUpload;
        this.mFileList = fileList;
        this.mSelectedList = selectedList;
    }

    /**
     * Redraws every row so each one swaps between the action button and the checkbox.
     */
    public void setSelectMode(boolean selectMode) {
        this.isSelectMode = selectMode;
        notifyDataSetChanged();
    }


    @Override
    protected void convert(BaseViewHolder helper, UsbFile item) {
        // Holder is rebuilt on every bind and only groups the looked-up views for this call.
        ViewHolder v=new ViewHolder();

        v.mIconView = helper.getView(R.id.iv_icon);
        v.mNameTxt= helper.getView(R.id.txt_name);
        v.mSelectCb= helper.getView(R.id.cb_select);
        v.mSizeTxt= helper.getView(R.id.txt_size);
        v.mTimeTxt= helper.getView(R.id.txt_time);
        v.mSelectIBtn= helper.getView(R.id.ibtn_select);

        // Taps on the action button go to the adapter's child-click listener registered by the
        // caller.
        helper.addOnClickListener(R.id.ibtn_select);

        v.mNameTxt.setText(item.getName());
        v.mIconView.setTag(item.getName());
        v.mTimeTxt.setText(FileUtils.formatTime(item.lastModified()));
        v.mSizeTxt.setText(item.isDirectory() ? "" : FileUtils.fmtFileSize(item.getLength()));
        showFileIcon(v.mIconView, item);
        if (isSelectMode) {
            v.mSelectIBtn.setVisibility(View.GONE);
            v.mSelectCb.setVisibility(View.VISIBLE);
            // Checked state comes from membership in the shared selection list, matched with
            // UsbFile.equals.
            if (getSelectedList().contains(item)) {
                v.mSelectCb.setChecked(true);
            } else {
                v.mSelectCb.setChecked(false);
            }
        } else {
            v.mSelectCb.setVisibility(View.GONE);
            v.mSelectIBtn.setVisibility(View.VISIBLE);
        }
        // Applied after the mode branch so it overrides it: in upload mode a directory shows
        // neither control.
        if(isUpload&&item.isDirectory()){
            v.mSelectIBtn.setVisibility(View.GONE);
            v.mSelectCb.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null outside select mode, so callers must check for null or be in select mode.
     */
    public ArrayList<UsbFile> getSelectedList() {
        if (isSelectMode) {
            return mSelectedList;
        }
        return null;
    }

    private void showFileIcon(ImageView icon, UsbFile file) {
        if (file.isDirectory()) {
            icon.setImageResource(R.drawable.file_icon_folder);
        } else {
            icon.setImageResource(FileUtils.fmtFileIcon(file.getName()));
        }
    }

    /**
     * Id is simply the row position, so ids shift when items are added or removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Does nothing outside select mode; it does not notify the adapter, so the caller must refresh
     * the list to show the new checkbox states.
     */
    public void selectAllItem(boolean isSelected) {
        if (isSelectMode && mSelectedList != null) {
            mSelectedList.clear();
            if (isSelected) {
                mSelectedList.addAll(mFileList);
            }
        }
    }

    static class ViewHolder {
        TextView mNameTxt;
        ImageView mIconView;
        TextView mTimeTxt;
        TextView mSizeTxt;
        CheckBox mSelectCb;
        ImageView mSelectIBtn;
    }

}
