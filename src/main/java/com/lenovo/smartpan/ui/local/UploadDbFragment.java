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

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.adapter.LocalFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.LocalStickyListAdapter;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.phone.LocalSortTask;
import com.lenovo.smartpan.utils.AnimUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.PullToRefreshView;
import com.lenovo.smartpan.widget.sticky.listview.StickyListHeadersView;

import java.io.File;
import java.util.List;

/**
 * Page of the upload screen for the phone files of one type (videos, audio, documents, ...):
 * LocalSortTask collects them newest first and they are listed under date headers. Tapping a row
 * selects it; the parent's upload button sends the selection.
 */
public class UploadDbFragment extends BaseLocalFragment {
    private static final String TAG = UploadDbFragment.class.getSimpleName();

    private UploadActivity mMainActivity;
    private EmptyLayout mEmptyLayout;
    private PullToRefreshView mListPullToRefreshView;
    private StickyListHeadersView mListView;
    private LocalStickyListAdapter mListAdapter;

    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();
            if (!mListAdapter.isMultiChooseModel()) {
                setMultiModel(true, position);
            } else {
                CheckBox cbSelect = mMainActivity.$(view, R.id.cb_select);
                LocalFile item = mFileList.get(position);
                if (cbSelect.isChecked()) {
                    mSelectedList.remove(item);
                } else {
                    mSelectedList.add(item);
                }
                cbSelect.toggle();
                mListAdapter.notifyDataSetChanged();
            }
            updateSelectAndManagePanel();
        }
    };

    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
        @Override
        public void onSelect(boolean isSelectAll) {
            mListAdapter.selectAllItem(isSelectAll);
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
            getSortFileList();
        }
    };

    private PullToRefreshView.OnFooterRefreshListener mFooterRefreshListener = new PullToRefreshView.OnFooterRefreshListener() {
        @Override
        public void onFooterRefresh(PullToRefreshView view) {
            // No paging: every file of the type is loaded at once.
            view.onFooterRefreshComplete();
        }
    };

    private void getSortFileList() {
        Log.d(TAG, "---------File type: " + mFileType);
        new LocalSortTask(mMainActivity, mFileType, null, new LocalSortTask.onLocalSortListener() {
            @Override
            public void onStart(LocalFileType fileType) {
                mMainActivity.showLoading(R.string.loading, true);
            }

            @Override
            public void onComplete(LocalFileType fileType, List<LocalFile> fileList, List<String> sectionTitles) {
                mMainActivity.dismissLoading();
                // A task of a type the page no longer shows is dropped.
                if (fileType != mFileType || getView() == null) {
                    return;
                }
                mFileList.clear();
                mFileList.addAll(fileList);
                mListAdapter.updateSections(sectionTitles.toArray(new String[sectionTitles.size()]));
                notifyRefreshComplete();
            }
        }).execute(0);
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

    private void initEmptyLayout(View rootView) {
        mEmptyLayout = mMainActivity.$(rootView, R.id.layout_empty, View.GONE);
        if (mFileType == LocalFileType.AUDIO) {
            mEmptyLayout.setEmptyImage(R.drawable.empty_audio);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_audio, R.string.info_empty_audio);
        } else if (mFileType == LocalFileType.VIDEO) {
            mEmptyLayout.setEmptyImage(R.drawable.empty_video);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_video);
        } else if (mFileType == LocalFileType.DOC) {
            mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_doc, R.string.info_empty_doc);
        } else {
            mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
        }
    }

    private void initView(View rootView) {
        initEmptyLayout(rootView);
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
                        AnimUtils.shortVibrator();
                        setMultiModel(true, (Integer) v.getTag());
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

    @Override
    public void setFileType(LocalFileType type, File dir) {
        Log.d(TAG, "========Set FileType: " + type);
        if (type != mFileType) {
            // The files of the new type load at the next onResume, which the parent calls when it
            // shows this page again.
            mFileType = type;
            mFileList.clear();
            if (getView() != null) {
                initEmptyLayout(getView());
                mListAdapter.notifyDataSetChanged(true);
            }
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
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (EmptyUtils.isEmpty(mFileList)) {
            getSortFileList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setMultiModel(false, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nav_local_db, container, false);
        mMainActivity = (UploadActivity) getActivity();
        mParentFragment = (UploadNavFragment) getParentFragment();
        initView(rootView);
        return rootView;
    }
}
