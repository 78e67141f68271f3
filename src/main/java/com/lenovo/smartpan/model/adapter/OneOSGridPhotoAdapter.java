/*
 * Shows photos and videos grouped into date sections: header rows come from the timeline header
 * layout, item rows from the photo grid cell layout. Each cell loads a Glide thumbnail whose URL
 * comes from the login session. Each cell is sized from the screen width and the column count. The
 * caller's selected-files list decides which cells are checked, and each section's own selected
 * and file lists decide its header checkbox. setSelectMode rebinds everything to show or hide
 * checkboxes.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import com.lenovo.smartpan.model.oneos.bean.GridPhotoSection;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;

import java.util.ArrayList;

public class OneOSGridPhotoAdapter extends BaseSectionQuickAdapter<GridPhotoSection, BaseViewHolder> {

    public boolean isSelectMode = false;
    private static final String TAG = OneOSFileGridNewAdapter.class.getSimpleName();
    private Context mContext;
    private LoginSession mLoginSession;
    private ArrayList<OneOSFile> mSelectedList;
    /**
     * Used as a divisor for cell sizes, so it must be positive; 0 would throw ArithmeticException
     * in convert.
     */
    private int numColumns = 4;


    public OneOSGridPhotoAdapter(Context context, LoginSession loginSession, ArrayList<GridPhotoSection> data, ArrayList<OneOSFile> selectedList) {

        super(R.layout.item_gridview_filelist_photo, R.layout.layout_timeline_header, data);
        mContext = context;
        mLoginSession = loginSession;
        mSelectedList = selectedList;
    }

    public void setSelectMode(boolean isSelectMode) {
        this.isSelectMode = isSelectMode;
        notifyDataSetChanged();
    }

    /**
     * Does not rebind; new sizes apply only to cells bound afterwards.
     */
    public void setNumColumns(int numColumns){
        this.numColumns = numColumns;
    }

    public void setLoginSession(LoginSession loginSession) {
        mLoginSession = loginSession;
    }

    /**
     * Called for item sections; a new ViewHolder per bind just groups this call's views.
     */
    @Override
    protected void convert(BaseViewHolder baseViewHolder, GridPhotoSection t) {

        ViewHolder holder = new ViewHolder();
        holder.mIconView = baseViewHolder.getView(R.id.iv_icon);
        holder.mSelectCb = baseViewHolder.getView(R.id.cb_select);

        // Item sections carry their file in t.
        OneOSFile file = t.t;
        // Both picture and video types are judged by file name; other files show their icon
        // resource directly, with no Glide request.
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

        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();

        // The cast requires the icon's parent to be a RelativeLayout; any other parent throws
        // ClassCastException.
        RelativeLayout.LayoutParams itemParam = (RelativeLayout.LayoutParams) holder.mIconView.getLayoutParams();

        // With a 1080-pixel screen, 4 columns and dipToPx(10) returning 30, width is 1080/4 = 270
        // and height is (1080 - 30)/4 = 262 by integer division.
        itemParam.width = displayMetrics.widthPixels / numColumns;
        itemParam.height = (displayMetrics.widthPixels - Utils.dipToPx(10))/numColumns ;

        holder.mIconView.setLayoutParams(itemParam);
    }

    /**
     * The header checkbox is shown, and its taps reported to the item-child click listener, only
     * in select mode.
     */
    @Override
    protected void convertHead(BaseViewHolder baseViewHolder, GridPhotoSection item) {
        if (isSelectMode) {
            baseViewHolder.setVisible(R.id.cb_select,true);
            baseViewHolder.addOnClickListener(R.id.cb_select);
        } else {
            baseViewHolder.setVisible(R.id.cb_select, false);
        }


        // Checked when the section's selected count equals its file count, so a section with no
        // files also shows checked.
        baseViewHolder.setChecked(R.id.cb_select,item.mSelectedFileList.size() == item.mFileList.size());

        // Headers containing the localized txt_1970 text are replaced with
        // Constants.PHOTO_DATE_UNKNOWN; others show as given.
        if (item.header.contains(mContext.getString(R.string.txt_1970))) {
            baseViewHolder.setText(R.id.header, Constants.PHOTO_DATE_UNKNOWN);
        } else {
            baseViewHolder.setText(R.id.header, item.header);
        }
    }

    /**
     * isVisualForm picks the placeholder, the picture icon for true and a gray colour for false;
     * convert passes false. With no session only the static picture icon is set.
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
     * One resource serves as placeholder and error image, and RESOURCE disk caching keeps the
     * decoded, cropped image. A failure logs the cache key and returns false so Glide still shows
     * the error image.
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
     * No session gives the static video icon; otherwise the thumbnail loads with the video icon as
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

    public boolean isSelectMode() {
        return isSelectMode;
    }

    /**
     * Ids are positions, so they identify a row only while the list order stays the same.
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
