/*
 * Lists video files from the device database page by page with OneOSListDBAPI in a pull-to-refresh
 * ListView, backed by OneOSFileListAdapter over the inherited mFileList and mSelectedList. Pulling
 * down reloads page 0, which replaces the list; pulling up requests the next page while pages
 * remain, and each successful page is appended. A long press or the adapter's multi-choose click
 * enters multi-select mode, after which clicks toggle files in mSelectedList and the title bar
 * count and bottom FileManagePanel are updated. Panel actions other than MORE and BACK run through
 * OneOSFileManage, which refreshes the list on completion unless the action was ATTR. Requests
 * wait while the activity needs a token refresh, and a no-login error refreshes the token and
 * retries.
 */
package com.lenovo.smartpan.ui.main.cloud.video;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.OneOSFileListAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.main.cloud.BaseCloudFragment;
import com.lenovo.smartpan.utils.AnimUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.pullrefresh.PullToRefreshBase;
import com.lenovo.smartpan.widget.pullrefresh.PullToRefreshGridView;
import com.lenovo.smartpan.widget.pullrefresh.PullToRefreshListView;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

public class VideoListFragment extends BaseCloudFragment {
    private final static String TAG = "VideoListFragment";

    private VideoActivity mMainActivity;
    private PullToRefreshListView mPullRefreshListView;
    private PullToRefreshGridView mPullRefreshGridView;
    private ListView mListView;
    private EmptyLayout mEmptyLayout;
    private OneOSFileListAdapter mGridAdapter;
    private FileManagePanel mManagePanel;

    /**
     * Zero-based index of the last page that returned files; pull-up requests the one after it.
     */
    private int mPage = 0;
    /**
     * Page count from the last non-empty response; while both are 0, pull-up only shows the
     * all-loaded toast because 0 < -1 is false.
     */
    private int mPages = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nav_cloud_video, container, false);
        mMainActivity = (VideoActivity) getActivity();
        isListShown = false;
        // The fragment starts on videos; setFileType can change the type later.
        mFileType = OneOSFileType.VIDEO;
        // init loginSession
        initLoginSession();
        // init views
        initView(rootView);
        return rootView;
    }


    /*############ 初始化 View ##############*/
    private void initEmptyLayout(View rootView) {
        mEmptyLayout = mMainActivity.$(rootView, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_video);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_video, R.string.info_empty_video);
    }

    private void initView(View rootView) {
        initEmptyLayout(rootView);
        mManagePanel = mMainActivity.$(rootView, R.id.layout_operate_bottom_panel);
        mSlideInAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_in_from_top);
        mSlideOutAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_out_to_top);

        mPullRefreshListView = mMainActivity.$(rootView, R.id.listview_filelist);
        mPullRefreshGridView = mMainActivity.$(rootView, R.id.gridview_filelist);
        // BOTH enables pull-down to reload and pull-up to load the next page.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Leaves multi-select mode and hides its bars before reloading from page 0.
                setMultiModel(false, 0);
                getOneOSFileList(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);

                        // Example: with mPages 3 and mPage 1, page 2 is requested; once mPage is
                        // 2, 2 < 2 fails and the all-loaded toast shows.
                        if (mPage < mPages - 1) {
                            // mPage is advanced before the request. onSuccess sets it back to
                            // currentPage only when that page has files; a failed request that
                            // is not retried sets it back to the previous page.
                            getOneOSFileList(++mPage);
                        } else {
                            ToastHelper.showToast(R.string.all_loaded);
                            // No request is made on this path, so the pull-up state has to be
                            // ended here.
                            mPullRefreshListView.onRefreshComplete();
                        }

                    }
                }, 200);
            }
        });

        mListView = mPullRefreshListView.getRefreshableView();
        // The inner ListView, not the pull-to-refresh wrapper, gets the context menu and item
        // listeners.
        registerForContextMenu(mListView);
        // 初始化 Adapter
	    mGridAdapter = new OneOSFileListAdapter(mMainActivity, mFileList, mSelectedList,
			    new OneOSFileBaseAdapter.OnMultiChooseClickListener() {
				    @Override
				    public void onClick(View view) {
					    AnimUtils.shortVibrator();
					    // The clicked view's tag must hold the item's Integer position, which
					    // becomes the first selected file.
					    setMultiModel(true, (int) view.getTag());
					    updateSelectAndManagePanel(false);
				    }
			    }, mLoginSession);
        mListView.setOnItemClickListener(mFileItemClickListener);
        mListView.setOnItemLongClickListener(mFileItemLongClickListener);
        mListView.setAdapter(mGridAdapter);

        mPullRefreshListView.setVisibility(View.VISIBLE);
        mPullRefreshGridView.setVisibility(View.GONE);
    }

    /*############ 文件列表相关 ##############*/
    // ListView Item 点击事件
    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent instanceof ListView) {
                // Positions from the ListView are treated as offset by one leading row, so tapping
                // the first file reports 1 and indexes mFileList at 0.
                position -= 1;
            }
            // Saved so notifyRefreshComplete can scroll back to this item after a refresh that
            // sets isSelectionLastPosition.
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();

            OneOSFileBaseAdapter adapter = getFileAdapter();
            if (adapter.isMultiChooseModel()) {
                CheckBox checkBox = mMainActivity.$(view, R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                // The checkbox's current state decides whether the file leaves or joins the
                // selection, and it is toggled afterwards to match.
                if (checkBox.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }

                checkBox.toggle();
                adapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {

                // Makes the next refresh restore this position when returning from the opened
                // file.
                isSelectionLastPosition = true;
                FileUtils.openOneOSFile(mLoginSession, mMainActivity, position, mFileList, mFileType);
            }

        }
    };
    // ListView Item 长按事件
    private AdapterView.OnItemLongClickListener mFileItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent instanceof ListView) {
                position -= 1;
            }
            Log.d(TAG, "onItemLongClick: position is " + position);
            OneOSFileBaseAdapter adapter = getFileAdapter();
            // Outside multi-select mode a long press enters it with this item preselected; inside
            // it, the press toggles the item like a click.
            if (!adapter.isMultiChooseModel()) {
                setMultiModel(true, position);
            } else {
                CheckBox checkBox = mMainActivity.$(view, R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }

                checkBox.toggle();
                adapter.notifyDataSetChanged();
            }
            updateSelectAndManagePanel(false);

            // Returning true consumes the long press so no click is also delivered.
            return true;
        }
    };

    // 获取文件列表
    private void getOneOSFileList(final int page) {
        Log.d(TAG, "---------File type: " + mFileType);
        // While the activity reports a pending token refresh, the same page is retried every 2
        // seconds until it no longer does.
        if (mMainActivity.isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    getOneOSFileList(page);
                }
            }, 2000);
        } else {
            if (mLoginSession == null) {
                return;
            }

            OneOSListDBAPI listAPI = new OneOSListDBAPI(mLoginSession, mFileType);
            listAPI.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
                @Override
                public void onStart(String tag) {
                }

                @Override
                public void onFailure(String tag, int errNo, String strMsg) {
                    // Undoes the pull-up's page advance so the next pull-up asks for the same page
                    // again; for example a failed page 2 sets mPage back to 1. No-login errors
                    // keep mPage because they retry that page below.
                    if (page > 0 && errNo != HttpErrorNo.ERR_ONE_NO_LOGIN) {
                        mPage = page - 1;
                    }
                    // Stops the refresh animation and dismisses the loading dialog before any
                    // error is shown.
                    notifyRefreshComplete(true);
                    // Unreachable-device errors show a dialog whose confirm button sends the user
                    // to the device screen.
                    if (errNo == HttpErrorNo.ERR_CONNECT_REFUSED || errNo == HttpErrorNo.ERR_UNABLE_HOST) {
                        new MiDialog.Builder(mMainActivity).title(R.string.tips).content(R.string.request_connection_refused)
                                .neutral(R.string.confirm).onNeutral(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                mMainActivity.gotoDeviceActivity(false);
                            }
                        }).show();
                    } else if (errNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                        // Starts a token refresh and retries the same page 2 seconds later, when
                        // the delay check above can hold the request further.
                        TokenManage.getInstance().refreshToken();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                getOneOSFileList(page);
                            }
                        }, 2000);
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errNo, strMsg));
                    }
                }

                @Override
                public void onSuccess(String tag, OneOSFileType fileType,
                                      int totalFiles, int pages, int currentPage, ArrayList<OneOSFile> fileList) {
                    // Page 0 replaces the list; later pages are appended.
                    if (currentPage == 0) {
                        mFileList.clear();
                    }
                    // An empty page leaves mPage and mPages unchanged, so the page counters only
                    // move on pages that add files.
                    if (!EmptyUtils.isEmpty(fileList)) {
                        mFileList.addAll(fileList);
                        mPage = currentPage;
                        mPages = pages;
                    }

                    // 更新 UI
                    notifyRefreshComplete(true);
                    mEmptyLayout.setVisibility(mFileList.isEmpty() ? View.VISIBLE : View.GONE);
                }
            });
            listAPI.list(page);
        }
    }

    /**
     * Puts the list into its refreshing state 350 ms later; used after file operations.
     */
    private void autoPullToRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullRefreshListView.setRefreshing();
            }
        }, 350);
    }

    // 刷新更新界面和状态
    private void notifyRefreshComplete(boolean updateCount) {
        mMainActivity.dismissLoading();
        mGridAdapter.notifyDataSetChanged(updateCount);
        mPullRefreshListView.onRefreshComplete();
        // The restore happens once per flag set, then the flag is cleared.
        if (isSelectionLastPosition) {
            mListView.setSelection(mLastClickPosition);
            isSelectionLastPosition = false;
        }
        mEmptyLayout.setVisibility(mFileList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // 更新头部和底部
    private void updateSelectAndManagePanel(boolean perform) {
        // The title bar shows total and selected counts, and the bottom panel is rebuilt from the
        // current selection.
        updateSelectBar(mFileList.size(), mSelectedList.size());
        updateManageBar(mFileType, mSelectedList, perform);
    }
    /**
     * Selects or clears every item through the adapter, then updates the title bar counts
     * directly.
     */
    public void doAll(boolean isAll) {
        getFileAdapter().selectAllItem(isAll);
        getFileAdapter().notifyDataSetChanged();
        mMainActivity.mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /*############### 重写BaseFragment提供的接口 ##################*/
    @Override
    public void onResume() {
        super.onResume();
        // Loads only when the list is empty, so returning to the fragment keeps the loaded pages;
        // notifyRefreshComplete dismisses the loading dialog.
        if (mFileList.isEmpty()) {
            mMainActivity.showLoading(R.string.loading, true);
            getOneOSFileList(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Multi-select mode and its bars do not survive a pause.
        setMultiModel(false, 0);
    }

    @Override
    public boolean onBackPressed() {
        // In multi mode, back leaves multi-select mode and is consumed.
        if (getFileAdapter().isMultiChooseModel()) {
            setMultiModel(false, 0);
            return true;
        }
        return false;
    }

    @Override
    public void setFileType(OneOSFileType type, String title) {
        // Only stores the type; the next request uses it and no reload starts here.
        mFileType = type;
        Log.d(TAG, "========Set FileType: " + type);
    }

    @Override
    public OneOSFileBaseAdapter getFileAdapter() {
        return mGridAdapter;
    }


    /*#################### 操作相关 #################*/
    public boolean setMultiModel(boolean multi, int position) {
        // Returns false when the adapter is already in the requested mode, true when the mode
        // changed.
        if (this.getFileAdapter().isMultiChooseModel() == multi) {
            return false;
        } else if (multi) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mGridAdapter.setIsMultiModel(true);
            // The position is used only when entering multi mode; a negative value enters it with
            // nothing preselected.
            if (position >= 0) {
                mSelectedList.add(mFileList.get(position));
                getFileAdapter().notifyDataSetChanged();
            }
            return true;
        } else {
            // Leaving multi mode hides the panel and select bar and redraws items without
            // checkboxes.
            showSelectAndOperatePanel(false);
            mGridAdapter.setIsMultiModel(false);
            getFileAdapter().notifyDataSetChanged();
            return true;
        }

    }

    public void showSelectAndOperatePanel(boolean show) {
        showManageBar(show);
        showSelectBar(show);
    }

    // 底部管理按钮
    public void showManageBar(boolean show) {
        if (show) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, false);
        }
    }

    public void showSelectBar(boolean show) {
        mMainActivity.mTitleLayout.showSelectedView(show, false);
    }

    public void updateSelectBar(int all, int selected) {
        mMainActivity.mTitleLayout.updateCount(all, selected);
    }

    public void updateManageBar(OneOSFileType fileType, ArrayList<OneOSFile> selectedList, boolean perform) {
        // The listener is set again on each update, before the panel items are rebuilt.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(fileType, perform, selectedList);
    }

    // 文件管理操作回调
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View v, final ArrayList<?> dataList, final FileManageAction action) {
            // A tap with no selected files only shows a hint.
            if (EmptyUtils.isEmpty(dataList)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                // After the operation's refresh, the list scrolls back to the last clicked item.
                isSelectionLastPosition = true;
                OneOSFileManage manage = new OneOSFileManage(mMainActivity, mLoginSession, mListView, new OneOSFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean allSuccess, String errMsg) {
                        Log.d(TAG, "onComplete: is ===============================================");
                        // Attribute views change no files, so no refresh follows them.
                        if (!action.equals(FileManageAction.ATTR))
                            autoPullToRefresh();
                    }
                });
                // MORE and BACK only rebuild the panel, with perform set to true or false, and run
                // no file operation.
                if (action.equals(FileManageAction.MORE)) {
                    Log.d(TAG, "Manage More======");
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    updateSelectAndManagePanel(false);
                } else {
                    // dataList is cast to a list of OneOSFile before being handed to
                    // OneOSFileManage.
                    manage.manage(mFileType, action, (ArrayList<OneOSFile>) dataList);
                }
            }
        }

        @Override
        public void onDismiss() {
        }
    };

}
