/*
 * Shows remote files as a photo grid in which each cell is a thumbnail plus an optional selection
 * checkbox. Pictures and videos load thumbnails through Glide from URLs that OneOSAPIs builds with
 * the login session, while folders and other files get static icons. Selection state is read from
 * a list owned by the caller, and setSelectMode redraws every cell so all checkboxes change
 * together.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;

public class OneFileGridAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {
    private static final String TAG = "OneFileGridAdapter";
    /**
     * Refers to the same list object handed to the superclass as its data.
     */
    public ArrayList<OneOSFile> mFileList;
    private ArrayList<OneOSFile> mSelectedList;
    private Context mContext;
    public boolean isSelectMode = false;
    private LoginSession mLoginSession;

    public OneFileGridAdapter(Context context, ArrayList<OneOSFile> list, ArrayList<OneOSFile> selectedList, LoginSession session) {
        super(R.layout.item_gridview_filelist_photo, list);
        mContext = context;
        mLoginSession = session;
        mFileList = list;
        mSelectedList = selectedList;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they name slots rather than files and change when items shift.
        return position;
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, OneOSFile item) {
        // Always passes false, so picture and video placeholders are the gray color rather than
        // the file icons.
        showThumView(helper, R.id.iv_icon, item, false);
        if (isSelectMode) {
            helper.setGone(R.id.cb_select, true);
            // getSelectedList is non-null here because this branch runs only in select mode.
            helper.setChecked(R.id.cb_select, getSelectedList().contains(item));
        } else {
            helper.setGone(R.id.cb_select, false);
        }

    }

    public ArrayList<OneOSFile> getSelectedList() {
        if (isSelectMode == true) {
            return mSelectedList;
        } else {
            return null;
        }
    }

    private void showThumView(BaseViewHolder helper, int resId, OneOSFile file, boolean isList) {
        ImageView iv = helper.getView(resId);
        if (file.isDirectory()) {
            // Clearing first stops a pending thumbnail request for a previous cell from replacing
            // the folder icon later.
            Glide.with(mContext).clear(iv);
            helper.setImageResource(resId, R.drawable.file_icon_folder);
        } else {
            if (FileUtils.isPictureFile(file.getName())) {
                int imgId = isList ? R.drawable.file_icon_pic : R.color.bg_title_gray;
                // Pictures are recognised by name and videos by isVideo, but both use the same
                // thumbnail URL builder and loader.
                String thumUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, file);
                loadView(thumUrl, imgId, iv);
            } else {
                if (file.isVideo()) {
                    int imgId = isList ? R.drawable.file_icon_video : R.color.bg_title_gray;
                    String url = OneOSAPIs.genThumbnailUrl(mLoginSession, file);
                    loadView(url, imgId, iv);
                } else {
                    // Same clearing as for folders, so a static icon is not overwritten by an
                    // earlier request.
                    Glide.with(mContext).clear(iv);
                    helper.setImageResource(resId, file.getIcon());
                }
            }
        }
    }

    //图片加载，缓存处理
    private void loadView(String url, int imgId, ImageView iv) {
        // Exceptions are printed and dropped, so a failed load leaves the cell with whatever image
        // it already had.
        try {
            Glide.with(mContext).load(new EliCacheGlideUrl(url))
                    .apply(new RequestOptions().placeholder(imgId).error(imgId).centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .into(iv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
