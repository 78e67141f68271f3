package com.lenovo.smartpan.ui.local;

import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import com.lenovo.smartpan.model.adapter.LocalFileBaseAdapter;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileType;

import java.io.File;
import java.util.ArrayList;

/**
 * Base of the pages of the upload screen (UploadActivity) that list phone files: the file type
 * shown, the loaded and selected files, the position to come back to, and the navigation page
 * (UploadNavFragment) that shows the select bar and the upload button.
 */
public abstract class BaseLocalFragment extends Fragment {

    protected LocalFileType mFileType = LocalFileType.PRIVATE;
    protected ArrayList<LocalFile> mFileList = new ArrayList<>();
    protected ArrayList<LocalFile> mSelectedList = new ArrayList<>();
    /** When set, the next reload scrolls back to mLastClickPosition. */
    protected boolean isSelectionLastPosition = false;
    protected int mLastClickPosition = 0;
    protected int mLastClickItem2Top = 0;
    /** The navigation page holding this one (its select bar and upload button). */
    protected UploadNavFragment mParentFragment;
    protected Animation mSlideInAnim;
    protected Animation mSlideOutAnim;

    /**
     * Which files to show: a file type and, for folder pages, the folder (null for the top).
     * The host may call it before the page's view exists.
     */
    public abstract void setFileType(LocalFileType type, File dir);

    /**
     * @return whether the back press was handled by this page (e.g. went up one folder)
     */
    public abstract boolean onBackPressed();

    /**
     * @return the adapter showing the files
     */
    public abstract LocalFileBaseAdapter getFileAdapter();
}
