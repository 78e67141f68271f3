/*
 * Binds remote OneOSFile entries to file-list rows showing name, time, size, a star marker, a
 * status indicator and either an action button or a selection checkbox. Pictures and videos get
 * thumbnails loaded by Glide from a URL that OneOSAPIs builds from the current login session;
 * other files get static icons. The action button's image depends on checkAble and on the item's
 * parent path, derived from its path and name. The selected list is shared with the caller, and
 * setSelectMode redraws every row so the whole list switches mode together.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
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

public class MyStarListAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {
    private static final String TAG = "MyStarListAdapter";
    private Context mContext;
    /**
     * Owned by the caller; rows only test contains and compare its size with the data size.
     */
    private ArrayList<OneOSFile> mSelectedList;
    public boolean isSelectMode = false;
    private boolean checkAble = true;
    /**
     * Needed to build thumbnail URLs; when null the preview methods fall back to static icons.
     */
    private LoginSession mLoginSession;

    public MyStarListAdapter(Context context, LoginSession session, @Nullable ArrayList<OneOSFile> data, ArrayList<OneOSFile> selectedList) {
        super(R.layout.item_listview_filelist, data);
        mContext = context;
        mLoginSession = session;
        mSelectedList = selectedList;
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        notifyDataSetChanged();
    }

    public void setCheckAble(boolean checkAble) {
        this.checkAble = checkAble;
    }

    public void setLoginSession(LoginSession loginSession) {
        mLoginSession = loginSession;
    }

    @Override
    protected void convert(BaseViewHolder helper, OneOSFile item) {
        //每个子项由ViewHolder来保存。
        ViewHolder viewHolder = new ViewHolder();
        // The holder is created anew on every bind and serves only as local shorthand for the
        // row's views; nothing is stored between binds.
        viewHolder.mIconView = helper.getView(R.id.iv_icon);
        viewHolder.mNameTxt = helper.getView(R.id.txt_name);
        viewHolder.mSelectCb = helper.getView(R.id.cb_select);
        viewHolder.mSizeTxt = helper.getView(R.id.txt_size);
        viewHolder.mTimeTxt = helper.getView(R.id.txt_time);
        viewHolder.mStatusTv = helper.getView(R.id.iv_status);
        viewHolder.mSelectIBtn = helper.getView(R.id.ibtn_select);
        helper.addOnClickListener(R.id.ibtn_select);
        viewHolder.mStarIv = helper.getView(R.id.iv_star);
        viewHolder.mNameTxt.setText(item.getName());
        viewHolder.mIconView.setTag(item.getName());
        viewHolder.mTimeTxt.setText(item.getFmtTime());
        viewHolder.mSizeTxt.setText(item.getFmtSize());
        // The status indicator is shown only for files with no path.
        if (EmptyUtils.isEmpty(item.getPath())) {
            viewHolder.mStatusTv.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mStatusTv.setVisibility(View.GONE);
        }
        if (item.isDirectory()) {
            viewHolder.mSizeTxt.setVisibility(View.GONE);
        } else {
            viewHolder.mSizeTxt.setVisibility(View.VISIBLE);
        }

        // Cleared before any branch so a thumbnail request from a recycled row cannot overwrite
        // the icon set below.
        Glide.with(mContext).clear(viewHolder.mIconView);
        if (item.isDirectory()) {
            viewHolder.mIconView.setImageResource(R.drawable.file_icon_folder);
        } else {
            // Pictures are recognised by file name, while videos rely on the item's own isVideo
            // flag.
            if (FileUtils.isPictureFile(item.getName())) {
                showPicturePreview(viewHolder.mIconView, item, true);
            } else {
                if (item.isVideo()) {
                    showVideoPreview(viewHolder.mIconView, item, true);
                } else {
                    viewHolder.mIconView.setImageResource(item.getIcon());
                }
            }
        }
        // Only a star value of exactly 1 shows the marker; every other value hides it.
        if (item.getStar() == 1) {
            viewHolder.mStarIv.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mStarIv.setVisibility(View.GONE);
        }
        // The parent path is derived by removing a trailing "name/". For example,
        // "/sata/usbdisk/Docs/" with name "Docs" gives "/sata/usbdisk/". An empty path stays "".
        String path = "";
        if (!EmptyUtils.isEmpty(item.getPath())) {
            String fullPath = item.getPath();
            String suffix = item.getName() + "/";
            path = fullPath.endsWith(suffix) ? fullPath.substring(0, fullPath.length() - suffix.length()) : fullPath;
        }
        // Case-insensitive, so a direct child of that folder, e.g. path "/SATA/USBDISK/Docs/" with
        // name "Docs", gets icon_right even when checkAble is true, while an empty path leaves ""
        // and keeps the enabled icon.
        if (checkAble && !path.equalsIgnoreCase("/sata/usbdisk/")) {
            viewHolder.mSelectIBtn.setImageResource(R.drawable.icon_selct_enabled);
        } else {
            viewHolder.mSelectIBtn.setImageResource(R.drawable.icon_right);
        }
        if (isSelectMode) {
            viewHolder.mSelectIBtn.setVisibility(View.GONE);
            viewHolder.mSelectCb.setVisibility(View.VISIBLE);
            // The checkbox is set again by the helper calls below, and that later value is the one
            // that stays.
            viewHolder.mSelectCb.setChecked(getSelectedList().contains(item));
            // A size match ticks every row without testing membership, so 4 selected entries
            // against 4 files shows all rows checked.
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
            viewHolder.mSelectCb.setVisibility(View.GONE);
            viewHolder.mSelectIBtn.setVisibility(View.VISIBLE);
        }

    }

    private boolean isSelectedAll() {
        if (mSelectedList.size() == mData.size()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null outside select mode; convert reaches it only inside select mode.
     */
    public ArrayList<OneOSFile> getSelectedList() {
        if (isSelectMode == true) {
            return mSelectedList;
        } else {
            return null;
        }
    }

    public void showPicturePreview(ImageView iv, OneOSFile file, boolean isList) {
        // List rows use the picture icon as placeholder and error image; other callers get a plain
        // gray color.
        int imgId = isList ? R.drawable.file_icon_pic : R.color.bg_title_gray;
        if (mLoginSession == null) {
            iv.setImageResource(R.drawable.file_icon_pic);
        } else {
            String thumUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, file);
            // Any exception from building the URL or starting the load is printed and dropped,
            // leaving the view as cleared.
            try {
                loadView(thumUrl, imgId, iv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * RESOURCE disk caching stores the decoded, cropped image rather than the downloaded data,
     * keyed through EliCacheGlideUrl.
     */
    private void loadView(String url, int imgId, ImageView iv) {
        Glide.with(mContext).load(new EliCacheGlideUrl(url))
                .apply(new RequestOptions().placeholder(imgId).error(imgId).centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // A second wrapper over the same URL is built only to log the cache key
                        // the failed request would use.
                        EliCacheGlideUrl eliCacheGlideUrl = new EliCacheGlideUrl(url);
                        String cacheKey = eliCacheGlideUrl.getCacheKey();
                        Log.d(TAG, "onLoadFailed: cache key is " + cacheKey);
                        // Returning false lets Glide go on and show the error image on the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(iv);
    }

    /**
     * Placeholders here are always the video icon whatever isList is; with no session the static
     * video icon is used and no request is made.
     */
    private void showVideoPreview(ImageView iv, OneOSFile file, boolean isList) {
        try {
            if (mLoginSession == null) {
                iv.setImageResource(R.drawable.file_icon_video);
            } else {
                String thumUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, file);
                Glide.with(mContext).load(new EliCacheGlideUrl(thumUrl)).apply(new RequestOptions()
                        .placeholder(R.drawable.file_icon_video)
                        .error(R.drawable.file_icon_video)
                        .centerCrop().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                        .into(iv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain holder of view references for one bind; the layout's ids map one-to-one onto its
     * fields.
     */
    static class ViewHolder {
        ImageView mIconView;
        TextView mNameTxt;
        TextView mSizeTxt;
        TextView mTimeTxt;
        TextView mStatusTv;
        ImageView mSelectIBtn;
        private CheckBox mSelectCb;
        private ImageView mStarIv;
    }


}
