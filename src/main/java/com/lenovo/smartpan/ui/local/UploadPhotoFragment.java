/*
 * Shows the phone's photos for upload in two stages: first a list of photo folders loaded through
 * MediaStoreHelper, then a sticky-header grid of one folder's photos in which items can be picked.
 * Picking changes mFileList and mSelectedList, inherited from BaseLocalFragment, and reports
 * counts and the list to the parent UploadNavFragment, which owns the select panel and the upload
 * button. setFileType returns to the folder list, onResume loads folders only while none are held,
 * and onPause leaves multi-select. The listeners and setFileType use views and the parent set in
 * onCreateView, so they need it to have run first.
 */
package com.lenovo.smartpan.ui.local;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.adapter.LocalFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.LocalStickyGridAdapter;
import com.lenovo.smartpan.model.adapter.PhotoAdapter;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileManage;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.phone.PhotoDirectory;
import com.lenovo.smartpan.utils.AnimUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.MediaStoreHelper;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.PullToRefreshView;
import com.lenovo.smartpan.widget.StickListView;
import com.lenovo.smartpan.widget.sticky.gridview.StickyGridHeadersView;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadPhotoFragment extends BaseLocalFragment {
    private static final String TAG = UploadPhotoFragment.class.getSimpleName();

    private UploadActivity mMainActivity;
    private EmptyLayout mEmptyLayout;
    private StickyGridHeadersView mGridView;
    private StickListView mDirListView;
    private PhotoAdapter mAdapter;
    private LocalStickyGridAdapter mGridAdapter;
    private PullToRefreshView mGridPullToRefreshView;
    private RelativeLayout mGridLayout;

    /**
     * Picks which indicator notifyRefreshComplete closes; both refresh listeners set it to true,
     * so the header indicator is the one closed.
     */
    private boolean isPullDownRefresh = true;


    /**
     * Tapping a grid item switches on multi-select and toggles that photo in the selection, then
     * updates the parent's bars. Position and offset are saved so a later notifyRefreshComplete
     * can scroll back.
     */
    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();
            LocalFileBaseAdapter adapter = getFileAdapter();
            adapter.setIsMultiModel(true);
            CheckBox cbSelect = mMainActivity.$(view, R.id.cb_select);
            LocalFile item = mFileList.get(position);
            // The checkbox state before the toggle decides between removing and adding, which
            // keeps the list and the checkbox in step.
            if (cbSelect.isChecked())
                mSelectedList.remove(item);
            else
                mSelectedList.add(item);
            cbSelect.toggle();
            adapter.notifyDataSetChanged();
            showSelectAndOperatePanel(true);
            updateSelectAndManagePanel();
        }
    };

    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
        @Override
        public void onSelect(boolean isSelectAll) {
            // Select-all goes through the adapter, which shares mSelectedList; dismissing the
            // panel leaves multi-select.
            getFileAdapter().selectAllItem(isSelectAll);
            getFileAdapter().notifyDataSetChanged();
            updateSelectAndManagePanel();
        }

        @Override
        public void onDismiss() {
            setMultiModel(false, 0);
        }
    };

    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, ArrayList<?> selectedList, FileManageAction action) {
            if (EmptyUtils.isEmpty(selectedList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            UploadPhotoFragment.this.isSelectionLastPosition = true;
            new LocalFileManage(mMainActivity, mEmptyLayout, new LocalFileManage.OnManageCallback() {
                @Override
                public void onComplete(boolean isSuccess, String errorMessage) {
                    UploadPhotoFragment.this.autoPullToRefresh();
                }
            }).manage(mFileType, action, (ArrayList<LocalFile>) selectedList);
        }

        @Override
        public void onDismiss() {
        }
    };

    private PullToRefreshView.OnHeaderRefreshListener mHeaderRefreshListener = new PullToRefreshView.OnHeaderRefreshListener() {
        @Override
        public void onHeaderRefresh(final PullToRefreshView view) {
            Log.d(TAG, "onHeaderRefresh: mFileType = " + mFileType);
            UploadPhotoFragment.this.isPullDownRefresh = true;
            view.onHeaderRefreshComplete();
        }
    };

    private PullToRefreshView.OnFooterRefreshListener mFooterRefreshListener = new PullToRefreshView.OnFooterRefreshListener() {
        @Override
        public void onFooterRefresh(final PullToRefreshView view) {
            UploadPhotoFragment.this.isPullDownRefresh = true;
            view.onFooterRefreshComplete();
        }
    };

    /**
     * Starts the header refresh 350 ms later on a Handler bound to the calling thread's Looper.
     */
    protected void autoPullToRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mGridPullToRefreshView.headerRefreshing();
            }
        }, 350);
    }

    /**
     * Folder list shared with PhotoAdapter; it is refilled in place so the adapter sees the new
     * content.
     */
    private List<PhotoDirectory> directories = new ArrayList<>();

    /**
     * Folder filter for printPhotoDir; a folder matches when its cover path contains this string.
     */
    private String mSelectedDirPath = "/storage/emulated/0/DCIM/Camera/";

    /**
     * Loads photo folders asynchronously behind a loading dialog, passing backupType 1 and
     * SHOW_GIF false to MediaStoreHelper.
     */
    private void getPicFileList() {
        mMainActivity.showLoading(R.string.loading, true);
        Bundle bundle = new Bundle();
        bundle.putInt("backupType", 1);
        bundle.putBoolean("SHOW_GIF",false);

        MediaStoreHelper.getPhotoDirs(
                mMainActivity,
                bundle,
                new MediaStoreHelper.PhotosResultCallback() {
                    @Override
                    public void onResultCallback(List<PhotoDirectory> dirs) {
                        // If the activity is finishing when the result arrives, no UI work is
                        // done.
                        if(!mMainActivity.isFinishing()){
                            mMainActivity.dismissLoading();
                            directories.clear();
                            directories.addAll(dirs);
                            mAdapter.notifyDataSetChanged();
                            // The grid is cleared and hidden, so a fresh load always returns to
                            // the folder list. The empty layout replaces the list when no folders
                            // come back.
                            mFileList.clear();
                            mGridAdapter.notifyDataSetChanged(true);
                            if (EmptyUtils.isEmpty(directories)) {
                                mEmptyLayout.setVisibility(View.VISIBLE);
                                mDirListView.setVisibility(View.GONE);
                            } else {
                                mEmptyLayout.setVisibility(View.GONE);
                                mDirListView.setVisibility(View.VISIBLE);
                            }
                            mGridLayout.setVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    public LocalFileBaseAdapter getFileAdapter() {
        return mGridAdapter;
    }


    private void initView(View rootView) {
        initEmptyLayout(rootView);

        mGridLayout = mMainActivity.$(rootView, R.id.include_file_grid, View.VISIBLE);
        // Slide animations are stored in inherited fields.
        mSlideInAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_in_from_top);
        mSlideOutAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_out_to_top);
        initAdapter(rootView);
    }

    private void initEmptyLayout(View rootView) {
        mEmptyLayout = mMainActivity.$(rootView, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_pic, R.string.info_empty_pic);
    }


    private void initAdapter(View rootView) {
        mGridPullToRefreshView = mMainActivity.$(rootView, R.id.layout_pull_refresh_grid);
        mGridPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
        mGridPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);
        mGridView = mMainActivity.$(rootView, R.id.gridview_timeline);
        // The adapter shares mFileList and mSelectedList with this fragment, so changes made here
        // appear after notifyDataSetChanged. Its multi-choose callback vibrates and enters
        // multi-select with the item whose position is stored as the view's tag.
        mGridAdapter = new LocalStickyGridAdapter(mFileType, mMainActivity, mFileList, mSelectedList,
                new LocalFileBaseAdapter.OnMultiChooseClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnimUtils.shortVibrator();
                        setMultiModel(true, (Integer) v.getTag());
                        updateSelectAndManagePanel();
                    }
                }
        );
        mGridView.setOnItemClickListener(mFileItemClickListener);
        mGridView.setOnHeaderClickListener(new StickyGridHeadersView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(AdapterView<?> adapterView, View header, long startTime) {
            }
        });
        mGridView.setAdapter(mGridAdapter);
    }

    /**
     * The folder list starts visible with the upload bar hidden. Tapping a folder fills the grid
     * with its photos and shows both the grid and the upload bar.
     */
    private void initPhotoView(View rootView) {
        mAdapter = new PhotoAdapter(mMainActivity,directories,false);
        mDirListView = mMainActivity.$(rootView, R.id.listview_photo_dir,View.VISIBLE);
        mDirListView.setAdapter(mAdapter);
        Log.d(TAG, "initPhotoView:directories size is  "+directories.size());
        mDirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoDirectory directory = directories.get(position);
                // The chosen folder's cover path becomes the filter; printPhotoDir then fills
                // mFileList from the folders whose cover path contains it.
                mSelectedDirPath = directory.getCoverPath();
                printPhotoDir();
                updateSelectAndManagePanel();
                mDirListView.setVisibility(View.GONE);
                mParentFragment.showUploadLayout(true);
                notifyRefreshComplete(true);
            }
        });
        mParentFragment.showUploadLayout(false);
    }

    /**
     * Shows and redraws the grid. If isSelectionLastPosition is set, it scrolls once to
     * mLastClickPosition and clears the flag.
     */
    private void notifyRefreshComplete(boolean istrue) {
        mGridLayout.setVisibility(View.VISIBLE);
        mGridAdapter.notifyDataSetChanged(istrue);
        if (isSelectionLastPosition) {
            mGridView.setSelection(mLastClickPosition);
            isSelectionLastPosition = false;
        }
        if (isPullDownRefresh) {
            mGridPullToRefreshView.onHeaderRefreshComplete();
        } else {
            mGridPullToRefreshView.onFooterRefreshComplete();
        }
    }

    /**
     * Returns false and changes nothing when the adapter is already in the requested mode.
     * Entering multi-select adds the item at pos; for example, setMultiModel(true, 3) while off
     * adds mFileList.get(3). Leaving hides the bars, and the parent's showSelectBar then clears
     * its count.
     */
    private boolean setMultiModel(boolean isMulti, int pos) {
        if (getFileAdapter().isMultiChooseModel() == isMulti) return false;

        if (isMulti) {
            // The bars are updated before the item is added; the multi-choose callback calls
            // updateSelectAndManagePanel again afterwards to report the new count.
            updateSelectAndManagePanel();
            showSelectAndOperatePanel(true);
            mGridAdapter.setIsMultiModel(true);
            mSelectedList.add(mFileList.get(pos));
        } else {
            showSelectAndOperatePanel(false);
            mGridAdapter.setIsMultiModel(false);
        }

        getFileAdapter().notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onBackPressed() {
        if (getFileAdapter().isMultiChooseModel()) {
            showSelectAndOperatePanel(false);
            return true;
        }
        return false;
    }

    private void showSelectAndOperatePanel(boolean show) {
        mParentFragment.showSelectBar(show);
        mParentFragment.showManageBar(show);
    }

    /**
     * Reports the total count, the selected count and the selection list to the parent, which
     * stores them for the upload button.
     */
    private void updateSelectAndManagePanel() {
        mParentFragment.updateSelectBar(mFileList.size(), mSelectedList.size(), mFileSelectListener);
        mParentFragment.updateManageBar(mFileType, mSelectedList, false, mFileManageListener);
    }

    @Override
    public void setFileType(LocalFileType fileType, File file) {
        mFileType = fileType;
        mDirListView.setVisibility(View.VISIBLE);
        mParentFragment.showUploadLayout(false);
        mGridLayout.setVisibility(View.GONE);
        Log.d(TAG, "========Set FileType: " + fileType);
    }

    /**
     * This also loads the grid. Each folder whose cover path contains mSelectedDirPath replaces
     * mFileList with its photos and gives the adapter its sections, so the last match wins; with
     * no match the list is left as it is. For example, the filter /a/b/ matches both /a/b/1.jpg
     * and /x/a/b/2.jpg.
     */
    private void printPhotoDir(){
        Log.d(TAG, "start print photo dir >>>>>>>>>>>>>>>>>>>>>>>>>>>>>" );
        Log.d(TAG, "printPhotoDir directories size = " + directories.size() );
        Log.d(TAG, "photo selected path : " + mSelectedDirPath );
        for (PhotoDirectory dir : directories) {
            if(dir.getCoverPath().contains(mSelectedDirPath)){
                mFileList.clear();
                mFileList.addAll(dir.getPhotos());
                List<String> sections= dir.getSectionList();
                String[] sectionsArr = sections.toArray(new String[sections.size()]);
                mGridAdapter.updateSections(sectionsArr);
            }
        }
        notifyRefreshComplete(true);
        Log.d(TAG, "end print photo dir >>>>>>>>>>>>>>>>>>>>>>>>>>>>>" );
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, ">>>>>>>>On Resume>>>>>>>");
        if (EmptyUtils.isEmpty(directories)) {
            getPicFileList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setMultiModel(false, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, ">>>>>>>>On Create>>>>>>>");
        View rootView = inflater.inflate(R.layout.fragment_nav_local_db, container,false);
        mMainActivity = (UploadActivity) getActivity();
        mParentFragment = (UploadNavFragment) getParentFragment();
        initView(rootView);
        initPhotoView(rootView);
        return rootView;
    }

    /**
     * Sets only the folder filter; the grid is refilled the next time printPhotoDir runs, after a
     * folder tap.
     */
    public void setCurDirPath(String mSelectedDirPath) {
        this.mSelectedDirPath = mSelectedDirPath;
    }
}
