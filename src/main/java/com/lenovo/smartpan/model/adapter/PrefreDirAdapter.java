/*
 * Binds one preferred folder per grid card: convert sets the title, then picks the cover layout
 * from the size of the folder's file list and loads a device thumbnail of each shown file with
 * Glide. One file shows iv_one alone with layout_more_pic hidden; two fill iv_one and iv_two with
 * iv_three hidden; three or more fill all three views. Every thumbnail URL is built from the
 * LoginSession given at construction.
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
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.PreferDir;

import java.util.ArrayList;
import java.util.List;

/**
 * Preferred-folder cards: the folder's title and the covers of its first files. The cover layout
 * depends on how many files the folder holds.
 */
public class PrefreDirAdapter extends BaseQuickAdapter<PreferDir, BaseViewHolder> {
    /**
     * Context handed to Glide.with for each thumbnail load.
     */
    private Context mContext;
    /**
     * Session used with a file path to build each thumbnail URL on the device.
     */
    private LoginSession mLoginSession;

    public PrefreDirAdapter(Context context,
                            @Nullable List<PreferDir> data,
                            LoginSession session) {
        super(R.layout.item_gridview_prefre, data);
        this.mContext = context;
        this.mLoginSession = session;
    }

    /**
     * Runs on every bind, recycled cards included, so each branch sets the visibility of the views
     * it relies on rather than trusting what the last folder left.
     */
    @Override
    protected void convert(BaseViewHolder helper, PreferDir item) {
        helper.setText(R.id.tv_prefre_name, item.getTitle());
        // The branch is chosen only by the list size: a folder with 5 files takes the
        // three-or-more branch and shows covers of files 0, 1 and 2 only.
        ArrayList<OneOSFile> mFileList = item.getFileList();
        if (mFileList.size() == 1) { //只有一个
            helper.setGone(R.id.iv_one, true);
            helper.setGone(R.id.layout_more_pic, false);
            // Only the first file's path is used; the cover is its device thumbnail.
            String mThumbnailUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, mFileList.get(0).getPath());//封面
            // There is no placeholder, only an error icon, so a failed load shows the picture
            // icon; ALL keeps both the downloaded data and the decoded image in Glide's disk
            // cache.
            RequestOptions ophotos = new RequestOptions().error(R.drawable.file_icon_pic).diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext).load(mThumbnailUrl).apply(ophotos).into((ImageView) helper.getView(R.id.iv_one));
        } else if (mFileList.size() == 2) { // 只有两帐图片
            helper.setGone(R.id.iv_one, true);
            // Hiding iv_three while layout_more_pic stays visible leaves iv_one and iv_two for the
            // two covers.
            helper.setGone(R.id.iv_three, false);
            helper.setGone(R.id.layout_more_pic, true);
            // 封面
            String mThumbnailUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, mFileList.get(0).getPath());
            RequestOptions photosOptions = new RequestOptions().error(R.drawable.file_icon_pic).diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext).load(mThumbnailUrl).apply(photosOptions).into((ImageView) helper.getView(R.id.iv_one));
            // The second file's thumbnail goes into iv_two, with the same error icon and cache
            // policy as the first.
            String mThumbnailUrl1 = OneOSAPIs.genThumbnailUrl(mLoginSession, mFileList.get(1).getPath());
            RequestOptions photosOptions1 = new RequestOptions().error(R.drawable.file_icon_pic).diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext).load(mThumbnailUrl1).apply(photosOptions1).into((ImageView) helper.getView(R.id.iv_two));
        } else if (mFileList.size() >= 3) { // 三张图片
            // 封面
            helper.setGone(R.id.iv_one, true);
            // Three or more files: all three image views are shown and loaded with the first three.
            helper.setGone(R.id.iv_three, true);
            helper.setGone(R.id.layout_more_pic, true);
            // The three loads repeat one pattern with indexes 0, 1 and 2, each into its own image
            // view.
            String mThumbnailUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, mFileList.get(0).getPath());
            RequestOptions photosOptions = new RequestOptions().error(R.drawable.file_icon_pic).diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext).load(mThumbnailUrl).apply(photosOptions).into((ImageView) helper.getView(R.id.iv_one));
            String mThumbnailUrl1 = OneOSAPIs.genThumbnailUrl(mLoginSession, mFileList.get(1).getPath());
            RequestOptions photosOptions1 = new RequestOptions().error(R.drawable.file_icon_pic).diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext).load(mThumbnailUrl1).apply(photosOptions1).into((ImageView) helper.getView(R.id.iv_two));
            String mThumbnailUrl2 = OneOSAPIs.genThumbnailUrl(mLoginSession, mFileList.get(2).getPath());
            RequestOptions photosOptions2 = new RequestOptions().error(R.drawable.file_icon_pic).diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext).load(mThumbnailUrl2).apply(photosOptions2).into((ImageView) helper.getView(R.id.iv_three));
        } else {
            // An empty list hides all image views, so no cover is loaded.
            helper.setGone(R.id.iv_one, false);
            // iv_three is hidden explicitly as well, since a recycled card may have come from a
            // folder that showed it.
            helper.setGone(R.id.iv_three, false);
            helper.setGone(R.id.layout_more_pic, false);
        }
    }
}
