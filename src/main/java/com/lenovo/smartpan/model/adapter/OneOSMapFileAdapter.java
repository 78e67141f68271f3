/*
 * Shows photos and videos grouped by place and date. Header rows from the photo header layout
 * carry a date and a location line, and item rows from the grid cell layout carry a Glide
 * thumbnail. Thumbnail URLs come from the login session, and with no session fixed icons are shown
 * instead. The caller's selected-files list decides which cells are checked, each section's own
 * lists decide its header checkbox, and setSelectMode rebinds all rows to show or hide checkboxes.
 * Cell size is left to the layout.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.oneos.bean.MapFileSection;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;

public class OneOSMapFileAdapter extends BaseSectionQuickAdapter<MapFileSection, BaseViewHolder> {

    public boolean isSelectMode = false;
    private static final String TAG = OneOSFileGridNewAdapter.class.getSimpleName();
    private Context mContext;
    private LoginSession mLoginSession;
    /**
     * The caller's list, kept by reference and only read here.
     */
    private ArrayList<OneOSFile> mSelectedList;


    public OneOSMapFileAdapter(Context context, LoginSession loginSession, ArrayList<MapFileSection> data, ArrayList<OneOSFile> selectedList) {

        super(R.layout.item_gridview_filelist_photo, R.layout.layout_photo_header, data);
        mContext = context;
        mLoginSession = loginSession;
        mSelectedList = selectedList;
    }

    /**
     * notifyDataSetChanged rebinds every visible cell and header so checkbox visibility follows
     * the new mode.
     */
    public void setSelectMode(boolean isSelectMode) {
        this.isSelectMode = isSelectMode;
        notifyDataSetChanged();
    }

    /**
     * Does not rebind; only rows bound later use the new session.
     */
    public void setLoginSession(LoginSession loginSession) {
        mLoginSession = loginSession;
    }

    /**
     * Called for item sections; the file sits in t.t, and a new ViewHolder per bind only groups
     * this call's views.
     */
    @Override
    protected void convert(BaseViewHolder baseViewHolder, MapFileSection t) {

        ViewHolder holder = new ViewHolder();
        holder.mIconView = baseViewHolder.getView(R.id.iv_icon);
        holder.mSelectCb = baseViewHolder.getView(R.id.cb_select);

        OneOSFile file = t.t;
        // Pictures and videos are judged by file name; anything else shows its icon resource with
        // no Glide request.
        if (FileUtils.isPictureFile(file.getName())) {
            showPicturePreview(holder.mIconView, file, false);
        } else if (FileUtils.isVideoFile(file.getName())) {
            showVideoPreview(holder.mIconView, file, false);

        } else {
            holder.mIconView.setImageResource(file.getIcon());
        }
        // Both branches set the checkbox because recycled cells keep earlier values.
        if (isSelectMode) {
            baseViewHolder.setVisible(R.id.cb_select,true);

            if (mSelectedList.contains(t.t)) {
                baseViewHolder.setChecked(R.id.cb_select, true);
            } else {
                baseViewHolder.setChecked(R.id.cb_select, false);
            }


        } else {
            baseViewHolder.setVisible(R.id.cb_select,false);
        }
    }

    /**
     * In select mode the header checkbox is shown and its taps go to the item-child click
     * listener.
     */
    @Override
    protected void convertHead(BaseViewHolder baseViewHolder, MapFileSection item) {
        if (isSelectMode) {
            baseViewHolder.setVisible(R.id.cb_select,true);
            baseViewHolder.addOnClickListener(R.id.cb_select);
        } else {
            baseViewHolder.setVisible(R.id.cb_select, false);
        }

        Log.d(TAG, "convertHead: item.mSelectedFileList.size() is " + item.mSelectedFileList.size());
        Log.d(TAG, "convertHead: item.mFileList.size() is " + item.mFileList.size());

        // Checked when the selected count equals the file count, so a section with no files counts
        // as fully selected.
        baseViewHolder.setChecked(R.id.cb_select,item.mSelectedFileList.size() == item.mFileList.size());

        // The date goes to header_time; headers containing the localized txt_1970 text show
        // Constants.PHOTO_DATE_UNKNOWN instead.
        if (item.header.contains(mContext.getString(R.string.txt_1970))) {
            baseViewHolder.setText(R.id.header_time, Constants.PHOTO_DATE_UNKNOWN);
        } else {
            baseViewHolder.setText(R.id.header_time, item.header);
        }

        // Province, city and district are joined with single spaces; a null part would appear as
        // the text "null".
        baseViewHolder.setText(R.id.header, item.getProvince()+" "+item.getCity()+" "+item.getDistrict());
    }

    /**
     * convert passes false, so the placeholder is the gray colour; with no session only the
     * picture icon is set and no request is made.
     */
    private void showPicturePreview(ImageView imageView, OneOSFile file, boolean isVisualForm) {
        int loadingIcon = isVisualForm ? R.drawable.file_icon_pic : R.color.bg_title_gray;
        if (null == mLoginSession) {
            imageView.setImageResource(R.drawable.file_icon_pic);
            return;
        }
        String thumbUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, file);

        try {
            loadView(thumbUrl, loadingIcon, imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One resource serves as placeholder and error image, and RESOURCE caching keeps the decoded,
     * cropped image. A failure logs the cache key, then returns false so Glide still shows the
     * error image.
     */
    private void loadView(String thumbUrl, int loadingIcon, ImageView imageView) {
        Glide.with(mContext)
                .load(new EliCacheGlideUrl(thumbUrl))
                .apply(new RequestOptions()
                        .placeholder(loadingIcon)
                        .error(loadingIcon)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)  // 设置图片缓存中的解码资源类型
                )
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                        // 监听，nonLoadFailed Fired when an exception occurs during the load.
                        String cacheKey = new EliCacheGlideUrl(thumbUrl).getCacheKey();
                        Log.d(TAG, "onLoadFailed: cache key is " + cacheKey);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * No session gives the video icon; otherwise the thumbnail loads with the video icon as
     * placeholder and error image, and setup exceptions are printed.
     */
    private void showVideoPreview(ImageView imageView, OneOSFile file, boolean isVisualForm) {

        try {
            if (null == mLoginSession) {
                imageView.setImageResource(R.drawable.file_icon_video);
            } else {
                String thumbUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, file);
                Glide.with(mContext)
                        .load(new EliCacheGlideUrl(thumbUrl))
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.file_icon_video)
                                .error(R.drawable.file_icon_video)
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)  // 设置图片缓存中的解码资源类型
                        )
                        .into(imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Position-based ids identify a row only while the list order is unchanged.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        ImageView mIconView;
        CheckBox mSelectCb;
    }
}
