/*
 * Binds each OneOSFile into a photo-grid cell that shows only an image and, in select mode, a
 * checkbox. Each cell's image view is first cleared from Glide. It then gets a folder icon, a
 * thumbnail from the URL OneOSAPIs.genThumbnailUrl builds from the session, or the file's own
 * icon. The data and selected lists are the caller's own, and flipping select mode redraws every
 * cell.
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

/**
 * 网格View Adapter
 */

public class OneOSFileGridAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {

    private static final String TAG = "OneOSFileGridAdapter";
    /**
     * 是否处于选择模式
     */
    public boolean isSelectMode = false;

    public ArrayList<OneOSFile> mFileList;
    private Context mContext;
    private ArrayList<OneOSFile> mSelectedList;
    private LoginSession mLoginSession;

    public OneOSFileGridAdapter(Context context, ArrayList<OneOSFile> list, ArrayList<OneOSFile> selectedList,
                                LoginSession session) {
        super(R.layout.item_gridview_filelist_photo, list);
        mContext = context;
        mLoginSession = session;
        mFileList = list;
        mSelectedList = selectedList;
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, OneOSFile item) {
        // Passing false makes thumbnails use the gray color as placeholder instead of a type icon.
        showThumView(helper, R.id.iv_icon, item, false);

        if (isSelectMode) {
            helper.setGone(R.id.cb_select, true);
            // getSelectedList cannot return null here because this branch runs only in select
            // mode; the tick comes from contains, so it follows OneOSFile equality.
            helper.setChecked(R.id.cb_select, getSelectedList().contains(item));
        } else {
            helper.setGone(R.id.cb_select, false);
        }
    }

    /**
     * Null outside select mode, so callers must check it.
     */
    public ArrayList<OneOSFile> getSelectedList() {
        if (isSelectMode) {
            return mSelectedList;
        } else {
            return null;
        }
    }

    private void showThumView(BaseViewHolder helper, int id, OneOSFile item, boolean isShowTypeImage) {
        ImageView imgView = helper.getView(id);
        // Cleared before every branch, so a pending thumbnail from a recycled cell can never land
        // on a folder or type icon.
        Glide.with(mContext).clear(imgView);
        if (item.isDirectory()) {
            helper.setImageResource(id, R.drawable.file_icon_folder);
        } else {
            if (FileUtils.isPictureFile(item.getName())) { //图片显示缩略图
                int resid = isShowTypeImage ? R.drawable.file_icon_pic : R.color.bg_title_gray;
                loadView(OneOSAPIs.genThumbnailUrl(mLoginSession, item), resid, imgView);
            } else if (item.isVideo()) {
                int resid = isShowTypeImage ? R.drawable.file_icon_video : R.color.bg_title_gray;
                loadView(OneOSAPIs.genThumbnailUrl(mLoginSession, item), resid, imgView);
            } else {
                helper.setImageResource(id, item.getIcon());
            }
        }
    }

    /**
     * 加载预览图
     */
    private void loadView(String url, int placeHolder, ImageView imageView) {
        try {
            // Placeholder doubles as error image; RESOURCE caching keeps the cropped result on
            // disk.
            Glide.with(mContext).load(new EliCacheGlideUrl(url))
                    .apply(new RequestOptions().placeholder(placeHolder).error(placeHolder).centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(imageView);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The id is just the position, so a file moved to another slot gets a different id.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }
}
