package com.lenovo.smartpan.ui.main.cloud;

import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import com.lenovo.smartpan.db.bean.UserSettings;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.OneOSFileBaseAdapter;
import com.lenovo.smartpan.model.oneos.bean.FileOrderType;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.MainActivity;

import java.util.ArrayList;

/**
 * Base of the pages that list device files inside a host (the home tab's folder and database
 * pages, the picture, video and database screens' tabs): the login session and the user's list
 * settings, the file type and folder shown, the loaded and selected files, the view mode and the
 * position to come back to, and the navigation page that shows the select and manage bars.
 */
public abstract class BaseCloudFragment extends Fragment {

    protected MainActivity mMainActivity;
    protected LoginSession mLoginSession;
    protected UserSettings mUserSettings;
    protected OneOSFileType mFileType = OneOSFileType.PRIVATE;
    /** The folder shown; hosts may set it before showing the page again. */
    public String curPath = null;

    protected ArrayList<OneOSFile> mFileList = new ArrayList<>();
    protected ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    protected boolean isListShown = true;
    /** When set, the next reload scrolls back to mLastClickPosition (e.g. after opening a file). */
    protected boolean isSelectionLastPosition = false;
    protected int mLastClickPosition = 0;
    protected int mLastClickItem2Top = 0;
    protected FileOrderType mOrderType = FileOrderType.NAME_ASC;
    /** The navigation page holding this one (its select and manage bars). */
    protected BaseNavFileFragment<OneOSFileType, OneOSFile> mParentFragment;
    protected Animation mSlideInAnim;
    protected Animation mSlideOutAnim;

    /**
     * Takes the current login session and its user settings; both stay null when nobody is
     * logged in.
     */
    protected void initLoginSession() {
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mUserSettings = mLoginSession == null ? null : mLoginSession.getUserSettings();
    }

    public String getCurPath() {
        return curPath;
    }

    /**
     * Which files to show: a file type and, for folder pages, the folder (null for the database
     * pages).
     */
    public abstract void setFileType(OneOSFileType type, String path);

    /**
     * @return whether the back press was handled by this page (e.g. went up one folder)
     */
    public abstract boolean onBackPressed();

    /**
     * @return the adapter showing the files, or null when the page has none of this kind
     */
    public abstract OneOSFileBaseAdapter getFileAdapter();
}
