package com.lenovo.smartpan.ui.local;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.SDCardUtils;

import java.io.File;
import java.io.FileFilter;

/**
 * Page of the upload screen that browses phone folders: the storage roots and their folders
 * (PRIVATE) or the app's download folder (DOWNLOAD). Tapping a folder opens it, tapping a file
 * selects it for the parent's upload button, and back goes up one folder.
 */
public class UploadDirFragment extends BaseLocalFragment {
    private static final String TAG = UploadDirFragment.class.getSimpleName();

    /** The folder shown; null for the top (the storage roots, or the download folder). */
    private File curDir = null;

    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LocalFile item = mFileList.get(position);
            if (item.isDirectory()) {
                setListMultiModel(false, 0);
                curDir = item.getFile();
                getFileList();
                return;
            }
            mLastClickPosition = position;
            if (!setListMultiModel(true, position)) {
                if (mSelectedList.contains(item)) {
                    mSelectedList.remove(item);
                } else {
                    mSelectedList.add(item);
                }
                mListAdapter.notifyDataSetChanged();
            }
            updateListSelectAndManagePanel();
        }
    };

    /**
     * Folders are opened, not uploaded, so select-all takes only the files.
     */
    @Override
    protected void selectAllFiles(boolean isSelectAll) {
        mSelectedList.clear();
        if (isSelectAll) {
            for (LocalFile f : mFileList) {
                if (!f.isDirectory()) {
                    mSelectedList.add(f);
                }
            }
        }
    }

    /**
     * The top folder of the type: the download folder of the user's settings for DOWNLOAD, none
     * (the list of storage roots) for PRIVATE.
     */
    private File getRootDir() {
        if (mFileType == LocalFileType.DOWNLOAD) {
            LoginSession session = LoginManage.getInstance().getLoginSession();
            String path = session == null ? null : session.getDownloadPath();
            return EmptyUtils.isEmpty(path) ? null : new File(path);
        }
        return null;
    }

    /**
     * Lists the non-hidden entries of the folder shown, or the storage roots at the top of PRIVATE.
     */
    @Override
    protected void getFileList() {
        Log.d(TAG, "---------File type: " + mFileType + ", dir: " + curDir);
        mFileList.clear();
        File dir = curDir == null ? getRootDir() : curDir;
        if (dir == null) {
            if (mFileType == LocalFileType.PRIVATE) {
                for (File f : SDCardUtils.getSDCardList()) {
                    mFileList.add(new LocalFile(f));
                }
            }
        } else {
            File[] children = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !pathname.isHidden();
                }
            });
            if (children != null) {
                for (File f : children) {
                    mFileList.add(new LocalFile(f));
                }
            }
        }
        notifyRefreshComplete();
    }

    @Override
    protected void onMultiChooseClick(View v) {
        int position = (Integer) v.getTag();
        // The select button of a folder opens it, like a tap on its row.
        if (mFileList.get(position).isDirectory()) {
            mFileItemClickListener.onItemClick(mListView, v, position, position);
            return;
        }
        super.onMultiChooseClick(v);
    }

    /**
     * Goes up one folder; leaving a storage root (or the download folder) returns to the top.
     */
    private boolean tryBackToParentDir() {
        if (curDir == null) {
            return false;
        }
        File root = getRootDir();
        if (curDir.equals(root) || SDCardUtils.getSDCardList().contains(curDir)) {
            curDir = null;
        } else {
            curDir = curDir.getParentFile();
            if (curDir != null && curDir.equals(root)) {
                curDir = null;
            }
        }
        getFileList();
        return true;
    }

    @Override
    public void setFileType(LocalFileType type, File dir) {
        Log.d(TAG, "========Set FileType: " + type + ", dir: " + dir);
        mFileType = type;
        curDir = dir;
        // Before the view exists, onResume lists the folder.
        if (getView() != null) {
            setListMultiModel(false, 0);
            getFileList();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (mListAdapter.isMultiChooseModel()) {
            setListMultiModel(false, 0);
            return true;
        }
        return tryBackToParentDir();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateListPage(inflater, container, R.layout.fragment_nav_local_dir, mFileItemClickListener);
        mEmptyLayout = mMainActivity.$(rootView, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
        return rootView;
    }
}
