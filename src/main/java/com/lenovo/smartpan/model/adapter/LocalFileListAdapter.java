/*
 * Lists files on the phone for browsing, or for upload when isUpload is set. Each row shows name,
 * date, size and an icon, with Glide thumbnails for images and videos. Outside select mode a plus
 * button is shown and its taps go to the child-click callback. In select mode a checkbox reflects
 * membership in the selection list shared with the caller. selectAllItem fills or empties that
 * list, and in upload mode directories show neither control.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;

/**
 * 本地文件适配器
 */
public class LocalFileListAdapter extends BaseQuickAdapter<LocalFile, BaseViewHolder> {
    private static final String TAG = "LocalFileListAdapter";
    /**
     * The same list object given to the superclass as data, so selectAllItem copies whatever the
     * adapter currently holds.
     */
    public ArrayList<LocalFile> mFileList;  // 数据源
    private ArrayList<LocalFile> mSelectedList;  // 已选择的文件
    /**
     * Toggled through setSelectMode, which redraws all rows.
     */
    public boolean isSelectMode = false;   // true = 显示checkbox  false = 显示加号
    private boolean isUpload;

    public LocalFileListAdapter(Context context, boolean isUpload,
                                ArrayList<LocalFile> data, ArrayList<LocalFile> selectedList) {
        super(R.layout.item_listview_filelist, data);
        this.mContext = context;
        this.isUpload = isUpload;
        mFileList = data;
        mSelectedList = selectedList;
    }

    public void setSelectMode(boolean isSelectMode) {
        this.isSelectMode = isSelectMode;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, LocalFile item) {
        // A new holder is built on each bind only to group the view lookups; it is not cached on
        // the row.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mIconView = helper.getView(R.id.iv_icon);
        viewHolder.mNameTxt = helper.getView(R.id.txt_name);
        viewHolder.mSelectCb = helper.getView(R.id.cb_select);
        viewHolder.mSizeTxt = helper.getView(R.id.txt_size);
        viewHolder.mTimeTxt = helper.getView(R.id.txt_time);
        viewHolder.mSelectIBtn = helper.getView(R.id.ibtn_select);
        helper.addOnClickListener(R.id.ibtn_select);

        viewHolder.mNameTxt.setText(item.getName());

        viewHolder.mIconView.setTag(item.getName());

        viewHolder.mTimeTxt.setText(FileUtils.formatTime(item.lastModified()));
        // Directories get an empty size. lastModified is passed to formatTime with no scaling.
        viewHolder.mSizeTxt.setText(item.isDirectory() ? "" : FileUtils.fmtFileSize(item.length()));
        showFileIcon(viewHolder.mIconView, item);// 设置文件图标
        if (isSelectMode) {   // 在选择模式下，全部显示checkbox
            viewHolder.mSelectIBtn.setVisibility(View.GONE);
            viewHolder.mSelectCb.setVisibility(View.VISIBLE);
            viewHolder.mSelectCb.setChecked(getSelectedList().contains(item));
        } else {  // 不在选择模式下，全部显示加号
            viewHolder.mSelectCb.setVisibility(View.GONE);
            viewHolder.mSelectIBtn.setVisibility(View.VISIBLE);
        }

        // Upload mode hides both controls on directories after the branch above has run, so only
        // files can be picked or added there.
        if (isUpload) {  // 上传
            if (item.isDirectory()) {
                viewHolder.mSelectIBtn.setVisibility(View.GONE);
                viewHolder.mSelectCb.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 返回已选数组
     */
    public ArrayList<LocalFile> getSelectedList() {
        // Returns null outside select mode. convert calls this only inside select mode, where the
        // stored list is returned.
        if (isSelectMode) {  // 在选择模式下才可用，不在不可用
            return mSelectedList;
        }
        return null;
    }

    /**
     * 根据不同文件类型，设置不同图标
     */
    private void showFileIcon(ImageView icon, LocalFile localFile) {
        // The GIF check comes first, though both this branch and the next load the file Uri with
        // the same picture placeholder and error icon.
        if (FileUtils.isGifFile(localFile.getName())) {  // gif格式图片
            Glide.with(mContext).load(Uri.fromFile(localFile.getFile()))
                    .apply(new RequestOptions().placeholder(R.drawable.file_icon_pic)
                            .error(R.drawable.file_icon_pic)
                            .centerCrop()).into(icon);
        } else if (FileUtils.isPictureFile(localFile.getName())) {  // 图片文件，要缩略图
            Glide.with(mContext).load(Uri.fromFile(localFile.getFile()))
                    .apply(new RequestOptions().placeholder(R.drawable.file_icon_pic)
                            .error(R.drawable.file_icon_pic)
                            .centerCrop()).into(icon);
        } else if (FileUtils.isVideoFile(localFile.getName())) {  // 视频文件，要缩略图
            Glide.with(mContext).load(Uri.fromFile(localFile.getFile()))
                    .apply(new RequestOptions().placeholder(R.drawable.file_icon_video)
                            .error(R.drawable.file_icon_video)
                            .centerCrop()).into(icon);
        } else if (localFile.isDirectory()) {  // 文件夹文件
            icon.setImageResource(R.drawable.file_icon_folder);
        } else { // 默认情况(非图片、视频)，根据格式不同显示不同图标
            icon.setImageResource(FileUtils.fmtFileIcon(localFile.getName()));
        }
    }

    /**
     * 全选
     */
    public void selectAllItem(boolean isSelectAll) {
        // Does nothing outside select mode. It does not redraw, so the caller must notify the
        // adapter to update the checkboxes.
        if (isSelectMode && mSelectedList != null) {
            mSelectedList.clear();
            if (isSelectAll) {  // 全选，加上所有数据
                mSelectedList.addAll(mFileList);
            }
        }
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions, so they are not stable when items are inserted, removed or
        // reordered.
        return i;
    }

    static class ViewHolder {
        TextView mNameTxt;
        TextView mTimeTxt;
        TextView mSizeTxt;
        ImageView mIconView;
        CheckBox mSelectCb;
        ImageView mSelectIBtn;
    }
}
