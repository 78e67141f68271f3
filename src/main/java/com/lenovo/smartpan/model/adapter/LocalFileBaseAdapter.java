package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalSortTask;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the ListView/GridView adapters of phone files (the phone-side twin of
 * OneOSFileBaseAdapter). It shares the screen's file list and selection list, keeps the
 * multi-choose mode, loads picture and video previews from the files, and maps each file to its
 * date section (an index into the section titles given by updateSections).
 */
public abstract class LocalFileBaseAdapter extends BaseAdapter {

    protected Context context;
    protected LayoutInflater mInflater;
    protected List<LocalFile> mFileList;
    protected ArrayList<LocalFile> mSelectedList;
    protected OnMultiChooseClickListener mListener;
    protected String[] mSectionLetters;
    private boolean isMultiChoose = false;

    public LocalFileBaseAdapter(Context context, List<LocalFile> fileList, ArrayList<LocalFile> selectedList,
                                OnMultiChooseClickListener listener) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.mFileList = fileList == null ? new ArrayList<LocalFile>() : fileList;
        this.mSelectedList = selectedList == null ? new ArrayList<LocalFile>() : selectedList;
        this.mListener = listener;
    }

    /**
     * Date titles of the sections, as LocalSortTask makes them.
     */
    public void updateSections(String[] sections) {
        this.mSectionLetters = sections;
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

    public ArrayList<LocalFile> getSelectedList() {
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

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Index of the file's date in the section titles, or 0 when there are none.
     */
    protected int getSection(int position) {
        if (mSectionLetters == null || position < 0 || position >= mFileList.size()) {
            return 0;
        }
        String title = LocalSortTask.getSectionTitle(mFileList.get(position));
        for (int i = 0; i < mSectionLetters.length; i++) {
            if (title.equals(mSectionLetters[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Shows a file's icon: the picture itself, a video frame, a folder or its type icon.
     */
    protected void showFileIcon(ImageView imageView, LocalFile file, boolean isList) {
        String name = file.getName();
        if (file.isDirectory()) {
            imageView.setImageResource(R.drawable.file_icon_folder);
        } else if (FileUtils.isPictureFile(name)) {
            int placeHolder = isList ? R.drawable.file_icon_pic : R.color.bg_title_gray;
            Glide.with(context).load(Uri.fromFile(file.getFile()))
                    .apply(new RequestOptions().placeholder(placeHolder).error(placeHolder).centerCrop())
                    .into(imageView);
        } else if (FileUtils.isVideoFile(name)) {
            int placeHolder = isList ? R.drawable.file_icon_video : R.color.bg_title_gray;
            Glide.with(context).load(Uri.fromFile(file.getFile()))
                    .apply(new RequestOptions().placeholder(placeHolder).error(placeHolder).centerCrop())
                    .into(imageView);
        } else {
            imageView.setImageResource(FileUtils.fmtFileIcon(name));
        }
    }

    /**
     * Click on a row's select button (the view's tag holds the position).
     */
    public interface OnMultiChooseClickListener {
        void onClick(View view);
    }
}
