package com.lenovo.smartpan.ui.local;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.LocalFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.LocalStickyListAdapter;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.utils.AnimUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.SDCardUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.PullToRefreshView;
import com.lenovo.smartpan.widget.sticky.listview.StickyListHeadersView;

import java.io.File;
import java.io.FileFilter;

/**
 * Page of the upload screen that browses phone folders: the storage roots and their folders
 * (PRIVATE) or the app's download folder (DOWNLOAD). Tapping a folder opens it, tapping a file
 * selects it for the parent's upload button, and back goes up one folder.
 */
public class UploadDirFragment extends BaseLocalFragment {
    private static final String TAG = UploadDirFragment.class.getSimpleName();

    private UploadActivity mMainActivity;
    private EmptyLayout mEmptyLayout;
    private PullToRefreshView mListPullToRefreshView;
    private StickyListHeadersView mListView;
    private LocalStickyListAdapter mListAdapter;

    /** The folder shown; null for the top (the storage roots, or the download folder). */
    private File curDir = null;

    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LocalFile item = mFileList.get(position);
            if (item.isDirectory()) {
                setMultiModel(false, 0);
                curDir = item.getFile();
                getFileList();
                return;
            }
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();
            if (!setMultiModel(true, position)) {
                if (mSelectedList.contains(item)) {
                    mSelectedList.remove(item);
                } else {
                    mSelectedList.add(item);
                }
                mListAdapter.notifyDataSetChanged();
            }
            updateSelectAndManagePanel();
        }
    };

    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
        @Override
        public void onSelect(boolean isSelectAll) {
            // Folders are opened, not uploaded, so select-all takes only the files.
            mSelectedList.clear();
            if (isSelectAll) {
                for (LocalFile f : mFileList) {
                    if (!f.isDirectory()) {
                        mSelectedList.add(f);
                    }
                }
            }
            mListAdapter.notifyDataSetChanged();
            updateSelectAndManagePanel();
        }

        @Override
        public void onDismiss() {
            setMultiModel(false, 0);
        }
    };

    private PullToRefreshView.OnHeaderRefreshListener mHeaderRefreshListener = new PullToRefreshView.OnHeaderRefreshListener() {
        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            setMultiModel(false, 0);
            getFileList();
        }
    };

    private PullToRefreshView.OnFooterRefreshListener mFooterRefreshListener = new PullToRefreshView.OnFooterRefreshListener() {
        @Override
        public void onFooterRefresh(PullToRefreshView view) {
            // A folder is listed at once: nothing more to load.
            view.onFooterRefreshComplete();
        }
    };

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
    private void getFileList() {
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

    private void notifyRefreshComplete() {
        mListAdapter.notifyDataSetChanged(true);
        if (isSelectionLastPosition) {
            mListView.setSelectionFromTop(mLastClickPosition, mLastClickItem2Top);
            isSelectionLastPosition = false;
        }
        mListPullToRefreshView.onHeaderRefreshComplete();
        mEmptyLayout.setVisibility(EmptyUtils.isEmpty(mFileList) ? View.VISIBLE : View.GONE);
    }

    private void initView(View rootView) {
        mEmptyLayout = mMainActivity.$(rootView, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
        mSlideInAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_in_from_top);
        mSlideOutAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_out_to_top);
        mListPullToRefreshView = mMainActivity.$(rootView, R.id.layout_pull_refresh_list);
        mListPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
        mListPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);
        mListView = mMainActivity.$(rootView, R.id.listview_timeline);
        mListAdapter = new LocalStickyListAdapter(mMainActivity, mFileList, mSelectedList,
                new LocalFileBaseAdapter.OnMultiChooseClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        // The select button of a folder opens it, like a tap on its row.
                        if (mFileList.get(position).isDirectory()) {
                            mFileItemClickListener.onItemClick(mListView, v, position, position);
                            return;
                        }
                        AnimUtils.shortVibrator();
                        setMultiModel(true, position);
                        updateSelectAndManagePanel();
                    }
                });
        mListView.setOnItemClickListener(mFileItemClickListener);
        mListView.setAdapter(mListAdapter);
    }

    /**
     * Entering multi-choose mode selects the file at position; leaving it clears the selection.
     */
    private boolean setMultiModel(boolean isMulti, int position) {
        // The parent may pause a page whose view is not made yet.
        if (mListAdapter == null || mListAdapter.isMultiChooseModel() == isMulti) {
            return false;
        }
        mListAdapter.setIsMultiModel(isMulti);
        if (isMulti) {
            mSelectedList.add(mFileList.get(position));
        }
        showSelectAndOperatePanel(isMulti);
        mListAdapter.notifyDataSetChanged();
        return true;
    }

    private void showSelectAndOperatePanel(boolean show) {
        mParentFragment.showSelectBar(show);
        mParentFragment.showManageBar(show);
    }

    private void updateSelectAndManagePanel() {
        mParentFragment.updateSelectBar(mFileList.size(), mSelectedList.size(), mFileSelectListener);
        // The parent uploads the list it is handed here; its manage panel stays hidden.
        mParentFragment.updateManageBar(mFileType, mSelectedList, false, null);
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
            setMultiModel(false, 0);
            getFileList();
        }
    }

    @Override
    public LocalFileBaseAdapter getFileAdapter() {
        return mListAdapter;
    }

    @Override
    public boolean onBackPressed() {
        if (mListAdapter.isMultiChooseModel()) {
            setMultiModel(false, 0);
            return true;
        }
        return tryBackToParentDir();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (EmptyUtils.isEmpty(mFileList)) {
            getFileList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setMultiModel(false, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nav_local_dir, container, false);
        mMainActivity = (UploadActivity) getActivity();
        mParentFragment = (UploadNavFragment) getParentFragment();
        initView(rootView);
        return rootView;
    }
}
