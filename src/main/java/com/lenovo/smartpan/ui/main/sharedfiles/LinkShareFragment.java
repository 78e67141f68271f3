/*
 * Shows the link shares the signed-in user has created, as a paged list with pull-down refresh,
 * pull-up load-more and a multi-select mode. Server responses fill the shared list and page
 * counters. The adapter draws rows from those same list objects, and a bottom panel acts on the
 * selection: it copies a share link or cancels the selected shares and then reloads. Views must be
 * set up before the first fetch, because every fetch callback touches the refresh views, the empty
 * layout and the title bar. The hosting activity must be a SharedFilesActivity.
 */
package com.lenovo.smartpan.ui.main.sharedfiles;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.ShareListAdapter;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.serverapi.OneServerListShareAPI;
import com.lenovo.smartpan.model.serverapi.OneServerListShareFilesAPI;
import com.lenovo.smartpan.model.serverapi.OneServerShareCancelAPI;
import com.lenovo.smartpan.model.serverapi.bean.ShareInfo;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.List;

/*************************************
 *          我创建的链接分享列表fragment
 **************************************/
public class LinkShareFragment extends Fragment {
    private static final String TAG = "LinkSharedFragment";

    /**
     * The host activity, cast once in initViews; it supplies the view lookup helper, the tab
     * updates and the title bar that shows the selection count.
     */
    private SharedFilesActivity mCurActivity;
    private LoginSession mLoginSession;

    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;

    private EmptyLayout mEmptyLayout;

    private int mCurPage = 0;  // 当前的分享列表页数
    private int mTotalPages = 0;  // 总页数

    private RecyclerView mRecyclerView;
    private ShareListAdapter mAdapter;
    /**
     * The adapter is given these same two list objects, and this class only changes them in place
     * with clear, add, addAll and remove.
     */
    private ArrayList<ShareInfo> mShareList = new ArrayList<>();
    private ArrayList<ShareInfo> mSelectedList = new ArrayList<>();

    private FileManagePanel mManagePanel;

    /**
     * Decides what a row tap does: in select mode it toggles the row's selection, otherwise it
     * opens the share's details.
     */
    private boolean isSelectView = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_share_link, container, false);
        initViews(root);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        // The first page is always requested, and page 0 replaces any list kept from before.
        getShareList(0);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is built in initViews, before onCreateView first assigns mLoginSession, so
        // the adapter gets the current session here.
        if (mAdapter != null) {
            mLoginSession = LoginManage.getInstance().getLoginSession();
            mAdapter.setLoginSession(mLoginSession);
        }
    }


    private void initViews(View root) {
        // This cast throws if the fragment is hosted by any other activity, and every later lookup
        // through $ depends on it.
        mCurActivity = (SharedFilesActivity) getActivity();

        // 空布局
        initEmptyLayout(root);
        // 列表布局
        initAdapter(root);

        // 下拉刷新头部
        mRefreshHeaderView = root.findViewById(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView baseHeaderView) {
                // Pull-down refresh waits 300 ms and then reloads page 0, which replaces the whole
                // list.
                baseHeaderView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getShareList(0);
                    }
                }, 300);
            }
        });

        // 上拉加载尾部
        mRefreshFooterView = root.findViewById(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView footerView) {
                footerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Pages are zero-based, so the last page is reached when the next index
                        // reaches the count. With mCurPage 2 and mTotalPages 3, no request is made.
                        if ((mCurPage + 1) >= mTotalPages) {
                            ToastHelper.showToast(R.string.all_loaded);
                            mRefreshFooterView.stopLoad();
                        } else {
                            getShareList(mCurPage + 1);
                        }
                    }
                }, 300);
            }
        });

        // 操作项布局
        mManagePanel = mCurActivity.$(root, R.id.layout_operate_bottom_panel);
        // Panel actions work on the current selection; an empty selection only shows a tip asking
        // the user to select a file.
        mManagePanel.setOnOperateListener(new FileManagePanel.OnFileManageListener() {
            @Override
            public void onClick(View view, ArrayList<?> list, FileManageAction action) {
                if (!EmptyUtils.isEmpty(list)) {
                    if (action == FileManageAction.COPY) {
                        // 复制分享链接
                        ShareInfo shareInfo = (ShareInfo) list.get(0);
                        // Only the first selected share is copied, even when several are selected.
                        // The link is a fixed prefix followed by the share code, and the format
                        // string pairs it with the share secret.
                        String shareCode = shareInfo.getCode();
                        String password = shareInfo.getSecret();
                        String url = "https://files.example/s/#/" + shareCode;
                        String shareUrl = String.format(getString(R.string.format_share_content), url, password);
                        if (!EmptyUtils.isEmpty(shareUrl)) {
                            ClipboardManager cm = (ClipboardManager) mCurActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData mClipData = ClipData.newPlainText("text", shareUrl);
                            cm.setPrimaryClip(mClipData);
                            ToastHelper.showToast("链接复制成功");
                            // Leaving select mode after a successful copy also clears the
                            // selection.
                            showSelectedView(false);
                        }
                    } else if (action == FileManageAction.CANCEL_SHARE) {
                        // 取消分享
                        showDeleteView();
                    }
                } else {
                    ToastHelper.showToast(R.string.tip_select_file);
                }
            }

            @Override
            public void onDismiss() {
                // Dismissing the panel empties the selection and updates the count before leaving
                // select mode.
                doAll(false);
                showSelectedView(false);
            }
        });
    }


    private void initEmptyLayout(View root) {
        // The empty layout starts hidden and is made visible only by a successful fetch that
        // leaves the list empty.
        mEmptyLayout = mCurActivity.$(root, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_share_file);
        mEmptyLayout.setEmptyContent(R.string.tip_no_to_me_shared_files);
    }

    private void initAdapter(View root) {
        // recycler view
        mRecyclerView = root.findViewById(R.id.recycler_view);
        RecyclerLinearLayoutManager layoutManager = new RecyclerLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        // adapter
        mAdapter = new ShareListAdapter(getContext(), mLoginSession,
                mShareList, mSelectedList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The checkbox state is read before it is toggled, so the selection list and the
                // box stay in step. Tapping a row twice adds it and then removes it.
                if (isSelectView) {
                    CheckBox checkBox = mCurActivity.$(view, R.id.cb_select);
                    ShareInfo shareInfo = mShareList.get(position);
                    if (checkBox.isChecked()) {
                        mSelectedList.remove(shareInfo);
                    } else {
                        mSelectedList.add(shareInfo);
                    }
                    checkBox.toggle();
                    updateSelectView();
                } else {
                    // 进入链接分享文件详情
                    final ShareInfo shareInfo = mShareList.get(position);
                    final Intent intent = new Intent(mCurActivity, ShareFileDetailActivity.class);
                    intent.putExtra("code", shareInfo.getCode());
                    intent.putExtra("mShareAuth", shareInfo.getSecret());
                    intent.putExtra("isLocal", false);

                    // Before the detail screen opens, the share's files are requested with its
                    // code, secret and the device serial. The screen opens only on success, and
                    // the returned files are not passed on; the intent carries just the code, the
                    // secret and isLocal false.
                    String deviceSn = mLoginSession.getDeviceInfo().getSn();
                    OneServerListShareFilesAPI oneServerListShareFilesAPI
                            = new OneServerListShareFilesAPI(shareInfo.getCode(),
                            shareInfo.getSecret(), deviceSn);
                    oneServerListShareFilesAPI.setOnListListener(new OneServerListShareFilesAPI.OnRequestListener() {

                        @Override
                        public void onStart(String tag) {

                        }

                        @Override
                        public void onSuccess(String tag, ArrayList<OneOSFile> list) {
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure(String tag, int code, String message) {
                            // This one error code gets the expired-share message; every other
                            // failure gets the server's message as mapped by HttpErrorNo.
                            if (code == -40006) {
                                ToastHelper.showToast(R.string.share_expired);
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getServerMsg(code, message));
                            }
                        }
                    });
                    oneServerListShareFilesAPI.list();
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // showSelectedView clears the selection, so the pressed row must be added after
                // it. Adding it first would leave the row unselected once select mode opens.
                if (!isSelectView) {
                    showSelectedView(true);
                    mSelectedList.add(mShareList.get(position));
                } else {
                    // Inside select mode a long press toggles the row just like a tap. Returning
                    // true marks the long press as handled.
                    CheckBox checkBox = mCurActivity.$(view, R.id.cb_select);
                    boolean isSelect = checkBox.isChecked();
                    ShareInfo shareInfo = mShareList.get(position);
                    if (isSelect) {
                        mSelectedList.remove(shareInfo);
                    } else {
                        mSelectedList.add(shareInfo);
                    }
                    checkBox.toggle();
                }
                updateSelectView();
                return true;
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the select button is handled, and only outside select mode; it enters
                // select mode with that row selected, using the same clear-then-add order as a
                // long press.
                switch (view.getId()) {
                    case R.id.ibtn_select:
                        if (!isSelectView) {
                            showSelectedView(true);
                            mSelectedList.add(mShareList.get(position));
                            updateSelectView();
                        }
                        break;
                }
            }
        });
    }


    // 显示多选界面
    public void showSelectedView(boolean show) {
        // Entering or leaving select mode always empties the selection first, then switches the
        // tab, the title bar, the bottom panel and the adapter's row mode together.
        mCurActivity.updateTab(show);
        mSelectedList.clear();

        if (show) {
            this.isSelectView = true;
            mCurActivity.mTitleBackLayout.showSelectedView(true);
            mManagePanel.showPanel(true);
        } else {
            this.isSelectView = false;
            mCurActivity.mTitleBackLayout.showSelectedView(false, false);
            mManagePanel.hidePanel(true, true);
        }
        mAdapter.setSelectMode(show);
    }

    /**
     * @param isSelectAll true 全选
     *                    false 取消全选
     */
    public void doAll(boolean isSelectAll) {
        // Select-all copies every listed share into the selection; with 5 shares listed, the title
        // then shows 5 selected of 5. Unselecting leaves 0 of 5. The whole list is redrawn so
        // every checkbox matches.
        mSelectedList.clear();
        if (isSelectAll) {
            mSelectedList.addAll(mShareList);
        }
        mCurActivity.mTitleBackLayout.updateCount(mShareList.size(), mSelectedList.size());
        mAdapter.notifyDataSetChanged();
        mManagePanel.updateSharePanelItems(false, mSelectedList);
    }

    /**
     * Refreshes the panel items and the title count after one row changes, without redrawing the
     * list, since the tapped checkbox was already toggled directly.
     */
    private void updateSelectView() {
        mManagePanel.updateSharePanelItems(false, mSelectedList);
        mCurActivity.mTitleBackLayout.updateCount(mShareList.size(), mSelectedList.size());
    }

    /**
     * 获取我创建的链接分享文件列表
     *
     * @param page 页数
     */
    private void getShareList(int page) {
        // Fetches one page of the user's shares with the session and device serial. Both the
        // refresh header and the load-more footer route through here.
        OneServerListShareAPI oneServerListShareAPI
                = new OneServerListShareAPI(mLoginSession.getSession(),
                page, mLoginSession.getDeviceInfo().getSn());
        oneServerListShareAPI.setOnListShareListener(new OneServerListShareAPI.OnListShareListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, int pageIndex, int pageTotal, ArrayList<ShareInfo> list) {
                // Both indicators are stopped because the same callback answers a pull-down
                // refresh and a pull-up load.
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                // The page counters come from the server's reply, not from the page that was asked
                // for, and the load-more check depends on them.
                mTotalPages = pageTotal;
                mCurPage = pageIndex;

                // Page 0 replaces the list and any later page appends to it. With 20 shares shown
                // and page 1 returning 10, the list holds 30.
                if (pageIndex == 0) {
                    mShareList.clear();
                }

                // The empty layout is shown only when no shares are listed at all.
                if (!EmptyUtils.isEmpty(list)) {
                    mShareList.addAll(list);
                    mEmptyLayout.setVisibility(View.GONE);
                } else if (mShareList.isEmpty()) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }

                mAdapter.notifyDataSetChanged();
                // Every reload leaves select mode, so any selection made before the fetch is
                // dropped.
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false, false);
            }

            @Override
            public void onFailure(String tag, int code, String errorMsg) {
                // A failed fetch keeps the list as it was, but still stops both indicators and
                // leaves select mode.
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(code, errorMsg));
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false, false);
            }
        });
        oneServerListShareAPI.list();
    }


    /**
     * Asks for confirmation; only the positive button goes on to cancel the selected shares, and
     * the negative button just closes the dialog.
     */
    private void showDeleteView() {
        // 确认取消分享
        new LenovoDialog.Builder(mCurActivity)
                .title(R.string.sure_cancel_share)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        deleteShare();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void deleteShare() {
        // The cancel request identifies shares by their codes, so the selection is reduced to a
        // list of codes in selection order.
        List<String> list = new ArrayList<>();
        for (ShareInfo shareInfo : mSelectedList) {
            list.add(shareInfo.getCode());
        }
        OneServerShareCancelAPI oneServerShareCancelAPI
                = new OneServerShareCancelAPI(mLoginSession.getSession());
        oneServerShareCancelAPI.setRequestListener(new OneServerShareCancelAPI.OnRequestListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag) {
                ToastHelper.showToast(R.string.tip_share_success);
                // After a successful cancel, the selection is cleared and select mode is left.
                // Then startRefresh is called on the pull-down header, whose refresh listener
                // reloads page 0.
                doAll(false);
                showSelectedView(false);
                mRefreshHeaderView.startRefresh();
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false, false);
            }

            @Override
            public void onFailure(String tag, int code, String errorMsg) {
                // On failure the selection is dropped as well, so the user must select the shares
                // again to retry.
                ToastHelper.showToast(R.string.tip_share_failed);
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false, false);
            }
        });
        // The request is sent with every selected code in one call; an empty selection never
        // reaches here, because the panel checks for it first.
        oneServerShareCancelAPI.delete(list);
    }

}
