/*
 * Binds each OneOSFile into a directory-grid cell with its name, an icon or thumbnail, and a
 * checkbox in select mode. The data and selected lists are kept from the caller without copying.
 * Folders directly under /sata/usbdisk get a hard-disk icon and other folders a folder icon.
 * Pictures and videos get thumbnails from OneOSAPIs.genThumbnailUrl through Glide. setSelectMode
 * redraws all cells, and setLoginSession only affects URLs built on later binds.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.Nullable;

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

import java.io.File;
import java.util.ArrayList;

/**
 * 网格View Adapter
 */

public class OneOSFileGridNewAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {

    private static final String TAG = "OneOSFileGridNewAdapter";
    /**
     * 是否处于选择模式
     */
    public boolean isSelectMode = false;

    public ArrayList<OneOSFile> mFileList;
    private Context mContext;
    private ArrayList<OneOSFile> mSelectedList;
    private LoginSession mLoginSession;

    public OneOSFileGridNewAdapter(Context context, LoginSession session, @Nullable ArrayList<OneOSFile> data, ArrayList<OneOSFile> selectedList) {
        // Uses a layout with a name text as well as the icon, unlike the photo grid.
        super(R.layout.item_dir_gridview_filelist, data);

        mContext = context;
        mFileList = data;
        mLoginSession = session;
        mSelectedList = selectedList;
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        notifyDataSetChanged();
    }

    /**
     * No redraw happens; cells already bound keep thumbnails fetched with the old session.
     */
    public void setLoginSession(LoginSession loginSession) {
        mLoginSession = loginSession;
    }

    @Override
    protected void convert(BaseViewHolder helper, OneOSFile item) {
        helper.setText(R.id.txt_name, item.getName());
        showThumView(helper, R.id.iv_icon, item, true);

        if (isSelectMode) {
            helper.setGone(R.id.cb_select, true);
            // With 3 items and 3 selected entries every box is ticked; otherwise each cell checks
            // contains on the shared list.
            if (isSelectedAll()) {
                helper.setChecked(R.id.cb_select, true);
            } else {
                if (mSelectedList.contains(item)) {
                    helper.setChecked(R.id.cb_select, true);
                } else {
                    helper.setChecked(R.id.cb_select, false);
                }
            }
        } else {
            helper.setGone(R.id.cb_select, false);
        }
    }

    public ArrayList<OneOSFile> getSelectedList() {
        if (isSelectMode) {
            return mSelectedList;
        } else {
            return null;
        }
    }

    //该方法职责是根据文件类型加载相应的图像
    private void showThumView(BaseViewHolder helper, int id, OneOSFile item, boolean isShowTypeImage) {
        ImageView imgView = helper.getView(id);
        // Clearing first stops a pending thumbnail from an earlier file overwriting the icon set
        // below in this recycled view.
        Glide.with(mContext).clear(imgView);
        if (item.isDirectory()) {
            // getParentFile returns null for "/" or a bare name, which then gives just "/". For
            // example, "/sata/usbdisk/disk1" gives "/sata/usbdisk" + "/", which matches
            // below.
            File parentFile = new File(item.getPath()).getParentFile();
            String parentPath = ((parentFile == null ? "" : parentFile.getPath()) + "/");
            // Only direct children match, in any letter case; "/sata/usbdisk/disk1/photos" has
            // parent "/sata/usbdisk/disk1/" and gets the folder icon.
            if (parentPath.equalsIgnoreCase("/sata/usbdisk/")) {
                helper.setImageResource(id, R.drawable.file_icon_hard_disk);
            } else {
                helper.setImageResource(id, R.drawable.file_icon_folder);
            }
        } else {
            if (FileUtils.isPictureFile(item.getName())) { //图片显示缩略图
                // convert always passes true, so pictures and videos show their type icon until
                // the thumbnail arrives or fails.
                int resid = isShowTypeImage ? R.drawable.file_icon_pic : R.color.bg_title_gray;
                loadView(OneOSAPIs.genThumbnailUrl(mLoginSession, item), resid, imgView);
            } else if (item.isVideo()) { //视频显示缩略图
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
        // An exception while building the request is printed and the view keeps its cleared state.
        try {
            Glide.with(mContext).load(new EliCacheGlideUrl(url))
                    .apply(new RequestOptions().placeholder(placeHolder).error(placeHolder).centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(imageView);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Equal sizes count as all selected, even if the selected entries differ from the shown data.
     */
    private boolean isSelectedAll() {
        return mSelectedList.size() == mData.size();
    }
}
