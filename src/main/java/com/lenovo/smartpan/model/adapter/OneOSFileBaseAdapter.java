package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the ListView/GridView adapters of device files. It shares the screen's file list and
 * selection list (the screen fills them; the adapter shows them), keeps the multi-choose mode and
 * loads picture and video thumbnails from the device.
 */
public abstract class OneOSFileBaseAdapter extends BaseAdapter {

    protected Context context;
    protected LayoutInflater mInflater;
    protected List<OneOSFile> mFileList;
    protected ArrayList<OneOSFile> mSelectedList;
    protected OnMultiChooseClickListener mListener;
    protected LoginSession mLoginSession;
    private boolean isMultiChoose = false;
    protected boolean isWifiAvailable = true;

    public OneOSFileBaseAdapter(Context context, List<OneOSFile> fileList, ArrayList<OneOSFile> selectedList,
                                OnMultiChooseClickListener listener, LoginSession loginSession) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.mFileList = fileList == null ? new ArrayList<OneOSFile>() : fileList;
        this.mSelectedList = selectedList == null ? new ArrayList<OneOSFile>() : selectedList;
        this.mListener = listener;
        this.mLoginSession = loginSession;
    }

    public boolean isMultiChooseModel() {
        return isMultiChoose;
    }

    /**
     * Entering or leaving multi-choose mode always starts from an empty selection.
     */
    public void setIsMultiModel(boolean isMulti) {
        if (isMultiChoose != isMulti) {
            isMultiChoose = isMulti;
            mSelectedList.clear();
        }
    }

    public ArrayList<OneOSFile> getSelectedList() {
        return mSelectedList;
    }

    /**
     * Selects every file shown (true) or none (false).
     */
    public void selectAllItem(boolean isSelectAll) {
        mSelectedList.clear();
        if (isSelectAll) {
            mSelectedList.addAll(mFileList);
        }
    }

    public void setWifiAvailable(boolean available) {
        if (isWifiAvailable != available) {
            isWifiAvailable = available;
            notifyDataSetChanged();
        }
    }

    /**
     * Redraws the rows; with cleanSelect true the list was replaced, so selected files that are no
     * longer shown are dropped from the selection first.
     */
    public void notifyDataSetChanged(boolean cleanSelect) {
        if (cleanSelect) {
            mSelectedList.retainAll(mFileList);
        }
        notifyDataSetChanged();
    }

    /**
     * Loads the device thumbnail of a picture. In lists the picture type icon stands in while it
     * loads or when it fails; in grids a plain grey cell does.
     */
    public void showPicturePreview(ImageView imageView, OneOSFile file, boolean isList) {
        int placeHolder = isList ? R.drawable.file_icon_pic : R.color.bg_title_gray;
        loadThumbnail(imageView, file, placeHolder);
    }

    /**
     * Loads the device thumbnail (a frame) of a video, with the video type icon or a grey cell as
     * placeholder like showPicturePreview.
     */
    public void showVideoPreview(ImageView imageView, OneOSFile file, boolean isList) {
        int placeHolder = isList ? R.drawable.file_icon_video : R.color.bg_title_gray;
        loadThumbnail(imageView, file, placeHolder);
    }

    private void loadThumbnail(ImageView imageView, OneOSFile file, int placeHolder) {
        if (mLoginSession == null || file == null || file.getPath() == null) {
            imageView.setImageResource(placeHolder);
            return;
        }
        try {
            String url = OneOSAPIs.genThumbnailUrl(mLoginSession, file);
            Glide.with(context).load(new EliCacheGlideUrl(url))
                    .apply(new RequestOptions().placeholder(placeHolder).error(placeHolder).centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
            imageView.setImageResource(placeHolder);
        }
    }

    /**
     * Click on a row's select button (the view's tag holds the position).
     */
    public interface OnMultiChooseClickListener {
        void onClick(View view);
    }
}
