/*
 * Binds each OneOSFile of a list into a row showing its name, creation time, formatted size, a
 * star mark and a thumbnail. Pictures and videos get a Glide-loaded thumbnail whose URL is built
 * from the current login session; other files get their icon. The caller owns the selected-files
 * list, which the adapter only reads. setSelectMode rebinds every row to switch between a select
 * button and a checkbox. checkAble and the file's parent path decide which image the select button
 * shows.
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

public class OneOSFileVideoAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {

    private static final String TAG = MyStarListAdapter.class.getSimpleName();
    /**
     * Public, but writing it directly does not redraw any row; setSelectMode sets it and rebinds.
     */
    public boolean isSelectMode = false;
    private Context mContext;
    private LoginSession mLoginSession;
    /**
     * The caller's list, kept by reference; rows read it to decide their checked state, so changes
     * to it show only after the next rebind.
     */
    private ArrayList<OneOSFile> mSelectedList;
    /**
     * When false, every row's select button shows icon_right instead of the enabled-select image.
     */
    private boolean checkAble = true;
    public OneOSFileVideoAdapter.OnMultiChooseClickListener mListener;

    public OneOSFileVideoAdapter(Context context, LoginSession loginSession, @Nullable ArrayList<OneOSFile> data, ArrayList<OneOSFile> selectedList) {

        super(R.layout.item_listview_video, data);
        mContext = context;
        mLoginSession = loginSession;
        mSelectedList = selectedList;
    }

    public void setCheckAble(boolean checkAble) {
        this.checkAble = checkAble;
    }

    /**
     * notifyDataSetChanged makes every visible row rebind, which is what swaps checkboxes and
     * select buttons.
     */
    public void setSelectMode(boolean isSelectMode) {
        this.isSelectMode = isSelectMode;
        notifyDataSetChanged();
    }

    /**
     * Does not rebind, so only thumbnails bound after this call use the new session; a null
     * session makes thumbnails fall back to static icons.
     */
    public void setLoginSession(LoginSession loginSession) {
        mLoginSession = loginSession;
    }

    /**
     * Runs for each row as it is bound; a fresh ViewHolder is built every time, so it only groups
     * this call's views and caches nothing.
     */
    @Override
    protected void convert(final BaseViewHolder baseViewHolder, OneOSFile t) {

        ViewHolder holder = new ViewHolder();
        holder.mSizeTxt = baseViewHolder.getView(R.id.txt_size);
        holder.mTimeTxt = baseViewHolder.getView(R.id.txt_time);
        holder.mIconView = baseViewHolder.getView(R.id.iv_icon);
        holder.mNameTxt = baseViewHolder.getView(R.id.txt_name);
        holder.mSelectCb = baseViewHolder.getView(R.id.cb_select);
        holder.mSelectIBtn = baseViewHolder.getView(R.id.ibtn_select);
        // Registers the select button with the base adapter so its item-child click listener
        // receives taps on it.
        baseViewHolder.addOnClickListener(R.id.ibtn_select);
        holder.mStarIv = baseViewHolder.getView(R.id.iv_star);

        // 在ViewHolder里设置这个Tag，才可以获取到当前的position
        holder.mSelectIBtn.setTag(baseViewHolder.getAdapterPosition());

        holder.mNameTxt.setText(t.getName());
        holder.mIconView.setTag(t.getName());

        // A creation time of 0 is shown as an unknown date instead of being formatted.
        if (t.getCttime() == 0) {
            holder.mTimeTxt.setText(R.string.unknown_photo_date);
        } else {
            holder.mTimeTxt.setText(FileUtils.fmtTimeByZone(t.getCttime()));
        }

        holder.mSizeTxt.setText(t.getFmtSize());
        // Picture type is judged by the file name and checked first, video type comes from the
        // file's own flag, and anything else loads its icon with centerInside.
        if (FileUtils.isPictureFile(t.getName())) {
            showPicturePreview(holder.mIconView, t, false);
        } else if (t.isVideo()) {
            showVideoPreview(holder.mIconView, t, false);
        } else {
            Glide.with(mContext).load(t.getIcon()).apply(new RequestOptions().centerInside()).into(holder.mIconView);
        }

        // Only a star value of 1 shows the mark; both branches set visibility because recycled
        // rows keep the previous file's state.
        if (t.getStar() == 1) {
            holder.mStarIv.setVisibility(View.VISIBLE);
        } else {
            holder.mStarIv.setVisibility(View.GONE);
        }
        // For example, path "/sata/usbdisk/foo/" with name "foo" gives "/sata/usbdisk/". Only the
        // last "name/" in the path is removed. An empty path leaves "".
        String onedriveParentPath = "";
        // The text on both sides of the last "name/" is kept, so "/x/foo/bar/" with name "foo"
        // gives "/x/" plus "bar/", that is "/x/bar/"; a path without "foo/" is kept whole.
        if (!EmptyUtils.isEmpty(t.getPath())) {
            String nameSegment = t.getName() + "/";
            int segmentIndex = t.getPath().lastIndexOf(nameSegment);
            onedriveParentPath = segmentIndex < 0 ? t.getPath()
                    : t.getPath().substring(0, segmentIndex) + t.getPath().substring(segmentIndex + nameSegment.length());
        }

        // The comparison ignores case, so items whose reduced path is the USB disk root show
        // icon_right, the same as when selection is off.
        if (!checkAble || onedriveParentPath.equalsIgnoreCase("/sata/usbdisk/")) {
            holder.mSelectIBtn.setImageResource(R.drawable.icon_right);
        } else {
            holder.mSelectIBtn.setImageResource(R.drawable.icon_selct_enabled);
        }

        if (isSelectMode) {
            holder.mSelectIBtn.setVisibility(View.GONE);
            holder.mSelectCb.setVisibility(View.VISIBLE);
            // Only reached in select mode, so getSelectedList here returns the shared list rather
            // than null.
            holder.mSelectCb.setChecked(getSelectedList().contains(t));

            // This overrides the state just set: when the selected count equals the data count
            // every row is checked, otherwise a row is checked only if the shared list contains
            // its file.
            if (isSelectedAll()) {
                baseViewHolder.setChecked(R.id.cb_select,true);
            } else {

                if (mSelectedList.contains(t)) {
                    baseViewHolder.setChecked(R.id.cb_select, true);
                } else {
                    baseViewHolder.setChecked(R.id.cb_select, false);

                }
            }


        } else {
            holder.mSelectCb.setVisibility(View.GONE);
            holder.mSelectIBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns null whenever select mode is off, so callers must check before use.
     */
    public ArrayList<OneOSFile> getSelectedList() {
        if (isSelectMode) {
            return mSelectedList;
        } else {
            return null;
        }
    }

    /**
     * isVisualForm picks the placeholder, the picture icon for true and a gray colour for false;
     * convert passes false. With no session no request is made and the picture icon is set. Only
     * exceptions thrown by loadView are caught and printed.
     */
    public  void showPicturePreview(ImageView imageView, OneOSFile file, boolean isVisualForm) {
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
     * One resource serves as placeholder while loading and as error image on failure; RESOURCE
     * disk caching stores the decoded, cropped image rather than the downloaded data.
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
                    // Logs the cache key of the failed URL; returning false lets Glide still put
                    // the error image into the view.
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
     * With no session the video icon is set and no request is made; otherwise the thumbnail loads
     * with the video icon as placeholder and error image, and any exception while setting up the
     * request is printed.
     */
    private void showVideoPreview(ImageView imageView, OneOSFile file, boolean isVisualForm) {

        try {
            if (null == mLoginSession) {
                imageView.setImageResource(R.drawable.file_icon_video);
                return;
            }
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
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares only counts; for example 3 selected with 3 rows gives true, and an empty selection
     * with no rows also gives true.
     */
    private boolean isSelectedAll() {
        return mSelectedList.size() == mData.size();
    }

    public interface OnMultiChooseClickListener {
        void onClick(View view);
    }


    class ViewHolder {
        public ImageView mIconView;
        public TextView mTimeTxt;
        public TextView mSizeTxt;
        public TextView mNameTxt;
        public CheckBox mSelectCb;
        public ImageView mStarIv;
        public ImageView mSelectIBtn;
    }
}
