package com.lenovo.smartpan.ui.local;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.adapter.LocalFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.LocalStickyListAdapter;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.utils.AnimUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.PullToRefreshView;
import com.lenovo.smartpan.widget.sticky.listview.StickyListHeadersView;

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

    // The list pages (UploadDbFragment, UploadDirFragment): one list under date headers, filled by
    // getFileList and set up by inflateListPage. UploadPhotoFragment keeps its own mMainActivity and
    // mEmptyLayout and leaves these unset.
    protected UploadActivity mMainActivity;
    protected EmptyLayout mEmptyLayout;
    protected PullToRefreshView mListPullToRefreshView;
    protected StickyListHeadersView mListView;
    protected LocalFileBaseAdapter mListAdapter;

    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
        @Override
        public void onSelect(boolean isSelectAll) {
            selectAllFiles(isSelectAll);
            mListAdapter.notifyDataSetChanged();
            updateListSelectAndManagePanel();
        }

        @Override
        public void onDismiss() {
            setListMultiModel(false, 0);
        }
    };

    private PullToRefreshView.OnHeaderRefreshListener mHeaderRefreshListener = new PullToRefreshView.OnHeaderRefreshListener() {
        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            setListMultiModel(false, 0);
            getFileList();
        }
    };

    private PullToRefreshView.OnFooterRefreshListener mFooterRefreshListener = new PullToRefreshView.OnFooterRefreshListener() {
        @Override
        public void onFooterRefresh(PullToRefreshView view) {
            // No paging: a list page loads all its files at once.
            view.onFooterRefreshComplete();
        }
    };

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
    public LocalFileBaseAdapter getFileAdapter() {
        return mListAdapter;
    }

    /**
     * Loads mFileList and shows it (list pages).
     */
    protected void getFileList() {
    }

    /**
     * The select bar's select all (or none) of a list page: every file of the list.
     */
    protected void selectAllFiles(boolean isSelectAll) {
        mListAdapter.selectAllItem(isSelectAll);
    }

    /**
     * A list row's select button: enters multi-choose mode with the row selected.
     */
    protected void onMultiChooseClick(View v) {
        AnimUtils.shortVibrator();
        setListMultiModel(true, (Integer) v.getTag());
        updateListSelectAndManagePanel();
    }

    /**
     * Makes the view of a list page from layoutId and sets up its list; the row taps go to
     * itemClickListener.
     */
    protected View inflateListPage(LayoutInflater inflater, ViewGroup container, int layoutId,
                                   AdapterView.OnItemClickListener itemClickListener) {
        View rootView = inflater.inflate(layoutId, container, false);
        mMainActivity = (UploadActivity) getActivity();
        mParentFragment = (UploadNavFragment) getParentFragment();
        initListView(rootView, itemClickListener);
        return rootView;
    }

    private void initListView(View rootView, AdapterView.OnItemClickListener itemClickListener) {
        mListPullToRefreshView = mMainActivity.$(rootView, R.id.layout_pull_refresh_list);
        mListPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
        mListPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);
        mListView = mMainActivity.$(rootView, R.id.listview_timeline);
        mListAdapter = new LocalStickyListAdapter(mMainActivity, mFileList, mSelectedList,
                new LocalFileBaseAdapter.OnMultiChooseClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMultiChooseClick(v);
                    }
                });
        mListView.setOnItemClickListener(itemClickListener);
        mListView.setAdapter(mListAdapter);
    }

    protected void notifyRefreshComplete() {
        mListAdapter.notifyDataSetChanged(true);
        mListPullToRefreshView.onHeaderRefreshComplete();
        mEmptyLayout.setVisibility(EmptyUtils.isEmpty(mFileList) ? View.VISIBLE : View.GONE);
    }

    /**
     * Entering multi-choose mode selects the file at position; leaving it clears the selection.
     */
    protected boolean setListMultiModel(boolean isMulti, int position) {
        // The parent may pause a page whose view is not made yet.
        if (mListAdapter == null || mListAdapter.isMultiChooseModel() == isMulti) {
            return false;
        }
        mListAdapter.setIsMultiModel(isMulti);
        if (isMulti) {
            mSelectedList.add(mFileList.get(position));
        }
        mParentFragment.showSelectBar(isMulti);
        mParentFragment.showManageBar(isMulti);
        mListAdapter.notifyDataSetChanged();
        return true;
    }

    protected void updateListSelectAndManagePanel() {
        mParentFragment.updateSelectBar(mFileList.size(), mSelectedList.size(), mFileSelectListener);
        // The parent uploads the list it is handed here; its manage panel stays hidden.
        mParentFragment.updateManageBar(mFileType, mSelectedList, false, null);
    }

    /**
     * A list page loads its files when shown with none. Pages without the list (UploadPhotoFragment)
     * do not override getFileList, so nothing loads for them here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (EmptyUtils.isEmpty(mFileList)) {
            getFileList();
        }
    }

    /**
     * Leaving a list page drops multi-choose mode (pages without the list have no mListAdapter).
     */
    @Override
    public void onPause() {
        super.onPause();
        setListMultiModel(false, 0);
    }
}
