/*
 * Shows the device files of one OneOSFileType in a RecyclerView, loaded from OneOSListDBAPI page
 * by page: pulling down reloads page 0 and pulling up fetches the next page until the page count
 * is reached. mFileList and mSelectedList are shared with OneOSFileListNewAdapter, so each change
 * to them is followed by a notify. A long press enters select mode; back, pause, a refresh, the
 * select bar's dismiss or a finished file action leave it. While it lasts,
 * updateSelectAndManagePanel feeds the parent navigation page's bars, whose actions run through
 * OneOSFileManage and then reload page 0. Loads wait and retry while the login token is being
 * refreshed.
 */
package com.lenovo.smartpan.ui.main.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.OneOSFileListNewAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.FileOrderType;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;

import java.util.ArrayList;

/**
 * The database page of a navigation page: all files of one kind (pictures, videos, audio,
 * documents) from the device's media database, newest first, page by page, whatever folder they
 * are in. A tap opens a file; a long press starts select mode, with the host's select and manage
 * bars acting on the selection. The embedded counterpart of CloudDbActivity.
 */
public class CloudDbFragment extends BaseCloudFragment {
    private static final String TAG = CloudDbFragment.class.getSimpleName();

    private View mRootView;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private EmptyLayout mEmptyLayout;
    private OneOSFileListNewAdapter mAdapter;
    /**
     * mPage is the index of the last page that brought files and mPages the page count the server
     * reported with it.
     */
    private int mPage = 0;
    private int mPages = 0;
    /**
     * Runs the 2-second retries of getOneOSFileList; onDestroy removes every pending one so no
     * load starts after the page is gone.
     */
    private final Handler mHandler = new Handler();

    private final FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, ArrayList<?> files, FileManageAction action) {
            // With nothing selected, or no activity to run the action in, only a toast asks the
            // user to select a file.
            if (EmptyUtils.isEmpty(files) || mMainActivity == null) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            // Set so the reload that follows the action can return to the last clicked position.
            isSelectionLastPosition = true;
            OneOSFileManage fileManage = new OneOSFileManage(mMainActivity, mLoginSession, mRootView,
                    new OneOSFileManage.OnManageCallback() {
                        @Override
                        public void onComplete(boolean isSuccess, String message) {
                            // MORE and BACK leave the files unchanged, so select mode and the list
                            // stay; every other action ends select mode and reloads from page 0 to
                            // show its result.
                            if (action != FileManageAction.MORE && action != FileManageAction.BACK) {
                                setMultiModel(false, -1);
                                getOneOSFileList(0);
                            }
                        }
                    });
            // The cast relies on the bar handing back OneOSFile items, the kind of list
            // updateManageBar gives it.
            @SuppressWarnings("unchecked")
            ArrayList<OneOSFile> selected = (ArrayList<OneOSFile>) files;
            fileManage.manage(mFileType, action, selected);
        }

        @Override
        public void onDismiss() {
        }
    };

    private final FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
        @Override
        public void onSelect(boolean selectAll) {
            // Select all or none goes through the adapter; the bars are then refreshed with the
            // new count.
            mAdapter.selectAllItem(selectAll);
            mAdapter.notifyDataSetChanged();
            updateSelectAndManagePanel();
        }

        @Override
        public void onDismiss() {
            // Dismissing the select bar leaves select mode, which also hides both bars.
            setMultiModel(false, -1);
        }
    };

    public CloudDbFragment() {
        // Pictures until a host calls setFileType, in place of the base class's PRIVATE.
        mFileType = OneOSFileType.PICTURE;
    }

    @Override
    public void setFileType(OneOSFileType type, String path) {
        // Only a type change drops the loaded files and the paging, so onResume finds the list
        // empty and loads the new type; the same type keeps what was loaded.
        if (type != mFileType) {
            mFileList.clear();
            mSelectedList.clear();
            mPage = 0;
            mPages = 0;
        }
        mFileType = type;
        curPath = path;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_nav_cloud_db, container, false);
        initLoginSession();
        mMainActivity = (MainActivity) getActivity();
        // When the parent is not a BaseNavFileFragment, mParentFragment stays null and the bar
        // updates below return early.
        Fragment parent = getParentFragment();
        if (parent instanceof BaseNavFileFragment) {
            @SuppressWarnings("unchecked")
            BaseNavFileFragment<OneOSFileType, OneOSFile> navFragment = (BaseNavFileFragment<OneOSFileType, OneOSFile>) parent;
            mParentFragment = navFragment;
        }
        // Needs mLoginSession from initLoginSession first, because the adapter is built with it.
        initViews();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when nothing is loaded, so coming back to the page keeps the files and
        // paging; setFileType with a new type empties the list to force a load here.
        if (mFileList.isEmpty()) {
            getOneOSFileList(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the page drops select mode and hides the parent's bars.
        setMultiModel(false, -1);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initViews() {
        mEmptyLayout = mRootView.findViewById(R.id.layout_empty);
        mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
        mEmptyLayout.setVisibility(View.GONE);

        // The pull layout hosts the header, the list and the footer.
        mPullRefreshLayout = mRootView.findViewById(R.id.layout_recycler_view);
        mRefreshHeaderView = mRootView.findViewById(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(final BaseHeaderView headerView) {
                // A refresh first leaves select mode, since the selection belongs to the old list,
                // then reloads from page 0.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, -1);
                        getOneOSFileList(0);
                    }
                }, 300);
            }
        });
        mRefreshFooterView = mRootView.findViewById(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(final BaseFooterView footerView) {
                footerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Loads the next page while one remains: with mPages 3, pages 0, 1 and 2
                        // load, and once mPage is 2 the footer stops with the all-loaded toast.
                        if (mPage < mPages - 1) {
                            getOneOSFileList(mPage + 1);
                        } else {
                            ToastHelper.showToast(R.string.all_loaded);
                            mRefreshFooterView.stopLoad();
                        }
                    }
                }, 300);
            }
        });

        RecyclerView recyclerView = mRootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(getContext()));
        mAdapter = new OneOSFileListNewAdapter(getContext(), mLoginSession, mFileList, mSelectedList);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Ignores positions outside mFileList, which can change under the adapter during a
                // reload.
                if (position < 0 || position >= mFileList.size()) {
                    return;
                }
                OneOSFile file = mFileList.get(position);
                // In select mode a tap toggles the file and redraws only its row; otherwise the
                // tap opens the file and marks its position as the one to come back to.
                if (mAdapter.isSelectMode) {
                    if (mSelectedList.contains(file)) {
                        mSelectedList.remove(file);
                    } else {
                        mSelectedList.add(file);
                    }
                    mAdapter.notifyItemChanged(position);
                    updateSelectAndManagePanel();
                } else {
                    mLastClickPosition = position;
                    isSelectionLastPosition = true;
                    // The whole list and the position are passed on, so the opened file is picked
                    // out of the list it was shown in.
                    FileUtils.openOneOSFile(mLoginSession, mMainActivity, position, mFileList, mFileType);
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press already in select mode, or outside the list, is not consumed.
                if (mAdapter.isSelectMode || position < 0 || position >= mFileList.size()) {
                    return false;
                }
                setMultiModel(true, position);
                return true;
            }
        });
    }

    /**
     * Enters select mode with the file at position selected, or leaves it (position unused).
     */
    private void setMultiModel(boolean isSelectMode, int position) {
        if (mAdapter == null) {
            return;
        }
        // Cleared in both directions: entering starts with only the pressed file selected and
        // leaving selects nothing; a position of -1 adds no file.
        mSelectedList.clear();
        if (isSelectMode && position >= 0 && position < mFileList.size()) {
            mSelectedList.add(mFileList.get(position));
        }
        // Taken before setSelectMode, which would make the two values equal.
        boolean changed = mAdapter.isSelectMode != isSelectMode;
        mAdapter.setSelectMode(isSelectMode);
        mAdapter.notifyDataSetChanged();
        // The bars are shown or hidden on a mode change, and refreshed on every call that enters
        // select mode, so they show the fresh single selection.
        if (changed || isSelectMode) {
            showSelectAndManagePanel(isSelectMode);
        }
    }

    private void showSelectAndManagePanel(boolean show) {
        // Without a navigation parent there are no bars to show, and select mode works on the list
        // alone.
        if (mParentFragment == null) {
            return;
        }
        mParentFragment.showSelectBar(show);
        mParentFragment.showManageBar(show);
        if (show) {
            updateSelectAndManagePanel();
        }
    }

    private void updateSelectAndManagePanel() {
        if (mParentFragment == null) {
            return;
        }
        // The select bar gets the list size, the selection size and the listener; the manage bar
        // gets the selection itself and the listener that runs its actions.
        mParentFragment.updateSelectBar(mFileList.size(), mSelectedList.size(), mFileSelectListener);
        mParentFragment.updateManageBar(mFileType, mSelectedList, false, mFileManageListener);
    }

    /**
     * Loads one page (0 reloads from the start) of the files of the current type.
     */
    private void getOneOSFileList(final int page) {
        // While the activity reports that the token needs refreshing, the same page is retried
        // every 2 seconds until it no longer does or the handler is cleared.
        if (mMainActivity != null && mMainActivity.isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(page);
                }
            }, 2000);
            return;
        }
        // The session is taken again in case a login happened after onCreateView; with none,
        // nothing is requested.
        if (mLoginSession == null) {
            initLoginSession();
            if (mLoginSession == null) {
                return;
            }
        }
        OneOSListDBAPI api = new OneOSListDBAPI(mLoginSession, mFileType);
        api.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, OneOSFileType type, int total, int pages, int curPage, ArrayList<OneOSFile> files) {
                // A result that arrives after the fragment was removed is dropped.
                if (!isAdded()) {
                    return;
                }
                // Page 0 replaces the list and the selection; later pages append to them.
                if (curPage == 0) {
                    mFileList.clear();
                    mSelectedList.clear();
                }
                // mPage and mPages move only when files arrive, so an empty page leaves the paging
                // where it was.
                if (!EmptyUtils.isEmpty(files)) {
                    mFileList.addAll(files);
                    mPage = curPage;
                    mPages = pages;
                }
                notifyRefreshComplete();
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                if (!isAdded()) {
                    return;
                }
                // A not-logged-in error refreshes the token and retries the same page after 2
                // seconds; any other error is shown as a toast.
                if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    TokenManage.getInstance().refreshToken();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSFileList(page);
                        }
                    }, 2000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errorMsg));
                }
                // Runs for either error, so the refresh and load indicators stop.
                notifyRefreshComplete();
            }
        });
        // The default order (name ascending) and the time orders go by shot time, newest first
        // by default; the other orders are sent as they are.
        if (mUserSettings != null && mUserSettings.getFileOrderType() != null) {
            // The user's setting, when present, replaces mOrderType at every load.
            mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
        }
        String order = mOrderType.toString();
        if (mOrderType == FileOrderType.TIME_DESC || mOrderType == FileOrderType.NAME_ASC) {
            order = "cttime_desc";
        } else if (mOrderType == FileOrderType.TIME_ASC) {
            order = "cttime_asc";
        }
        api.setOrder(order);
        // The order must be set on the api before list sends the request for this page.
        api.list(page);
    }

    private void notifyRefreshComplete() {
        // Both indicators are stopped whichever one started the load, and in select mode the bars
        // are refreshed since a page-0 load clears the selection.
        mRefreshHeaderView.stopRefresh();
        mRefreshFooterView.stopLoad();
        mEmptyLayout.setVisibility(mFileList.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
        if (mAdapter.isSelectMode) {
            updateSelectAndManagePanel();
        }
    }

    @Override
    public boolean onBackPressed() {
        // mAdapter is null before onCreateView, so back is then left to the host.
        if (mAdapter != null && mAdapter.isSelectMode) {
            setMultiModel(false, -1);
            return true;
        }
        return false;
    }

    /** The files are shown by a RecyclerView adapter, not by a OneOSFileBaseAdapter. */
    @Override
    public OneOSFileBaseAdapter getFileAdapter() {
        return null;
    }
}
