/*
 * Binds OneOSFile entries to the item_listview_filelist_normal row layout through
 * BaseQuickAdapter, showing name, time, size, a status marker and an icon, with no selection,
 * search or star state. The caller's list serves as both the adapter data and mFileList. Picture
 * and video thumbnails load with Glide from URLs that OneOSAPIs builds from mLoginSession and the
 * file. setLoginSession swaps the session for rows bound afterwards.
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
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;

public class OneOSFileListNormalAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {
    private static final String TAG = OneOSFileListNormalAdapter.class.getSimpleName();

    public ArrayList<OneOSFile> mFileList;//文件列表

    private Context mContext;

    private LoginSession mLoginSession;


    public void setLoginSession(LoginSession mLoginSession) {
        this.mLoginSession = mLoginSession;
    }


    public OneOSFileListNormalAdapter(Context context, LoginSession loginSession, @Nullable ArrayList<OneOSFile> data) {
        super(R.layout.item_listview_filelist_normal, data);
        this.mContext = context;
        this.mLoginSession = loginSession;
        this.mFileList = data;


    }

    /**
     * Every field is set on each call because holders are reused; setGone(id, true) shows a view.
     * The status marker shows only for an empty path, the size hides for directories, and
     * select-button taps go to the adapter's child-click callback.
     */
    @Override
    protected void convert(BaseViewHolder helper, OneOSFile item) {
        helper.addOnClickListener(R.id.ibtn_select);
        helper.setText(R.id.txt_name, item.getName());
        helper.setText(R.id.txt_time, item.getFmtTime());
        helper.setText(R.id.txt_size, item.getFmtSize());

        if (EmptyUtils.isEmpty(item.getPath())) {
            helper.setGone(R.id.iv_status, true);
        } else {
            helper.setGone(R.id.iv_status, false);
        }
        if (item.isDirectory()) {
            helper.setGone(R.id.txt_size, false);
        } else {
            helper.setGone(R.id.txt_size, true);
        }

        showThumView(helper, R.id.img_file_icon, item);


    }

    /**
     * Clears any pending Glide load on the reused icon first, so an old result cannot land on it.
     * Directories and non-media files get fixed resources, while pictures and videos get a
     * thumbnail with their type icon as placeholder.
     */
    private void showThumView(BaseViewHolder helper, int viewId, OneOSFile item) {
        ImageView imageView = helper.getView(viewId);
        Glide.with(mContext).clear(imageView);
        if (item.isDirectory()) {
            helper.setImageResource(viewId, R.drawable.file_icon_folder);
        } else {
            if (FileUtils.isPictureFile(item.getName())) {
                loadView(OneOSAPIs.genThumbnailUrl(mLoginSession, item), R.drawable.file_icon_pic, imageView);
            } else if (item.isVideo()) {
                loadView(OneOSAPIs.genThumbnailUrl(mLoginSession, item), R.drawable.file_icon_video, imageView);
            } else {
                helper.setImageResource(viewId, item.getIcon());
            }
        }
    }

    /**
     * The type icon shows while loading and on failure, and the image is center-cropped and cached
     * on disk as the transformed resource. Exceptions are printed rather than thrown, so binding
     * continues.
     */
    private void loadView(String url, int defIconId, ImageView imageView) {
        try {
            Glide.with(mContext)
                    .load(new EliCacheGlideUrl(url))
                    .apply(new RequestOptions().placeholder(defIconId).error(defIconId).centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
