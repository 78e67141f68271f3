/*
 * Lists the share records that other users have shared to the current user, loaded page by page,
 * and lets the user select some of them and cancel them. getShareList fetches one page into
 * mShareList, then calls getServerUserList, which loads OneServer users into mUserList before the
 * adapter is redrawn. The adapter is given mShareList, mSelectedList and mUserList at setup;
 * afterwards the code only changes those lists in place and then calls notifyDataSetChanged.
 * Select mode starts with a long press or the select button, and both go through showSelectedView,
 * which clears mSelectedList. The bottom panel's cancel-share action opens a confirm dialog, then
 * deleteShare runs.
 */
package com.lenovo.smartpan.ui.main.sharedfiles;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.LocalShareListAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSDeleteShareAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListShareAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.ShareRecord;
import com.lenovo.smartpan.model.serverapi.OneServerListUsersAPI;
import com.lenovo.smartpan.model.serverapi.bean.OneServerUserDevice;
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

import org.json.JSONArray;

public class ReceiveShareFileFragment extends Fragment {
    private static final String TAG = "ReceiveShareFileFragment";
    private RecyclerView mRecyclerView;
    private LocalShareListAdapter mAdapter;
    private SharedFilesActivity mCurActivity;
    private EmptyLayout mEmptyLayout;
    private FileManagePanel mManagePanel;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private LoginSession mLoginSession;
    /**
     * Zero-based page last confirmed by the server. It is set only in the success callback, so a
     * failed request leaves it unchanged and the next load-more asks for the same page again.
     */
    private int mCurPage = 0;//当前请求的页数，
    /**
     * Page count reported by the server. Load-more stops when mCurPage + 1 >= mTotalPages: with 3
     * pages, once page 2 has arrived, 2 + 1 >= 3 and the "all loaded" toast is shown.
     */
    private int mTotalPages = 0;//总页数
    /**
     * All loaded pages, in order. The list is cleared only when page 0 arrives, so later pages are
     * appended.
     */
    private ArrayList<ShareRecord> mShareList = new ArrayList<>();
    private ArrayList<ShareRecord> mSelectedList = new ArrayList<>();
    /**
     * Decides whether a tap toggles a checkbox or opens the share's file list.
     */
    private boolean isSelectView = false;
    private ArrayList mUserList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews runs before mLoginSession is read here, so the adapter is created with
        // whatever session field is set at that moment. onResume passes the current session to it
        // later.
        View view = inflater.inflate(R.layout.fragment_share_link, container, false);
        initViews(view);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        getShareList(0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter!=null){
            mLoginSession = LoginManage.getInstance().getLoginSession();
            mAdapter.setLoginSession(mLoginSession);
        }
    }


    private void initViews(View view) {
        mCurActivity = (SharedFilesActivity) getActivity();
        initEmptyLayout(view);
        initAdapter(view);
        mRefreshHeaderView = (NormalHeaderView) view.findViewById(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // The 300 ms delay lets the pull header's animation run before page 0 is requested
                // again.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getShareList(0);
                    }
                }, 300);
            }
        });
        mRefreshFooterView = (NormalFooterView) view.findViewById(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView footerView) {
                footerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The footer must be stopped by hand here, because no request is sent
                        // whose callback would stop it.
                        if (mCurPage + 1 >= mTotalPages) {
                            ToastHelper.showToast(R.string.all_loaded);
                            mRefreshFooterView.stopLoad();
                        } else {
                            getShareList(mCurPage + 1);
                        }
                    }
                }, 300);
            }
        });
        mManagePanel = mCurActivity.$(view, R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(new FileManagePanel.OnFileManageListener() {
            @Override
            public void onClick(View view, ArrayList<?> selectedList, FileManageAction manageAction) {
                // The panel acts only when something is selected, and only on the cancel-share
                // action. Other actions are ignored.
                if (!EmptyUtils.isEmpty(selectedList)) {
                    if (manageAction == FileManageAction.CANCEL_SHARE) {//取消分享
                        showDeleteView();
                    }
                }
            }

            @Override
            public void onDismiss() {
                // Dismissing the panel unchecks everything and leaves select mode.
                doAll(false);
                showSelectedView(false);
            }
        });
    }

    /**
     * Asks for confirmation first. deleteShare runs only from the positive button, after the
     * dialog is dismissed.
     */
    private void showDeleteView() {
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
                }).show();
    }

    private void initEmptyLayout(View view) {
        // The empty view starts hidden. getShareList's success callback shows it only when no
        // records are loaded at all.
        mEmptyLayout = mCurActivity.$(view, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_share_file);
        mEmptyLayout.setEmptyContent(R.string.tip_no_to_me_shared_files);
    }



    private void initAdapter(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        RecyclerLinearLayoutManager layoutManager = new RecyclerLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new LocalShareListAdapter(getContext(), mLoginSession, mShareList, mSelectedList);
        // false marks these as shares received rather than sent by the user. Item checkboxes are
        // enabled, and the OneServer user list is shared with the adapter.
        mAdapter.setMyShare(false);
        mAdapter.setCheckAble(true);
        mAdapter.setmUserList(mUserList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // In select mode a tap toggles the item instead of opening it.
                if (isSelectView) {//选择界面，刷新ui
                    final CheckBox cb = mCurActivity.$(view, R.id.cb_select);
                    ShareRecord curRecord = mShareList.get(position);
                    // The checkbox state is read before toggle(), so add or remove follows the
                    // state being left. This keeps mSelectedList in step with the box.
                    if (cb.isChecked()) {//去掉选定的item
                        mSelectedList.remove(curRecord);
                    } else {//选定当前点击的item
                        mSelectedList.add(curRecord);
                    }
                    cb.toggle();
                    updateSelectView();
                } else {//非选择界面，跳转到文件列表页
                    ShareRecord curRecord = mShareList.get(position);
                    Intent intent = new Intent(mCurActivity, ShareFileListActivity.class);
                    // Opens the share's file list with its id, marked as local and as received
                    // (isMyShare false).
                    intent.putExtra("sid", curRecord.getId());
                    intent.putExtra("isLocal", true);
                    intent.putExtra("isMyShare", false);
                    startActivity(intent);
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press outside select mode enters it and selects the pressed item.
                if (!isSelectView) {
                    showSelectedView(true);
                    // The add must come after showSelectedView, because that method clears
                    // mSelectedList.
                    mSelectedList.add(mShareList.get(position));
                } else {
                    final CheckBox cb = mCurActivity.$(view, R.id.cb_select);
                    ShareRecord curRecord = mShareList.get(position);
                    if (cb.isChecked()) {//去掉选定的item
                        mSelectedList.remove(curRecord);
                    } else {//选定当前点击的item
                        mSelectedList.add(curRecord);
                    }
                    cb.toggle();
                }
                updateSelectView();
                return true;
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The select button only enters select mode. Once in select mode, taps are handled
                // by the item click listener.
                if(view.getId()==R.id.ibtn_select&&!isSelectView){
                    showSelectedView(true);
                    mSelectedList.add(mShareList.get(position));
                    updateSelectView();
                }
            }
        });
    }

    /**
     * Keeps the bottom panel's actions and the title's "selected of total" count in step with
     * mSelectedList.
     */
    private void updateSelectView() {
        mManagePanel.updateSharePanelItems(true, mSelectedList);
        mCurActivity.mTitleBackLayout.updateCount(mShareList.size(), mSelectedList.size());
    }

    /**
     * Clears the selection, or with true selects every loaded record, e.g. 25 loaded gives a count
     * of 25 of 25. It then redraws the items and the panel.
     */
    public void doAll(boolean selectAll) {
        mSelectedList.clear();
        if (selectAll) {
            for (ShareRecord record : mShareList) {
                mSelectedList.add(record);
            }
        }
        mCurActivity.mTitleBackLayout.updateCount(mShareList.size(), mSelectedList.size());
        mAdapter.notifyDataSetChanged();
        mManagePanel.updateSharePanelItems(true, mSelectedList);
    }

    /**
     * Requests one page of shares sent "to_me", with an empty parameter list. The header and
     * footer spinners are stopped in both callbacks.
     */
    private void getShareList(int curPage) {
        mLoginSession.getUserInfo().getName();
        ArrayList<String> params = new ArrayList<>();
        OneOSListShareAPI oneOSListShareAPI = new OneOSListShareAPI(mLoginSession, curPage, "to_me", params);
        oneOSListShareAPI.setOnListShareListener(new OneOSListShareAPI.OnListShareListener() {
            @Override
            public void onStart(String s) {

            }

            @Override
            public void onSuccess(String requestTag, int currentPage, int totalPages, ArrayList<ShareRecord> list) {
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                // Stores the server's paging state, which drives the load-more check in initViews.
                mTotalPages = totalPages;
                mCurPage = currentPage;
                // Page 0 replaces the list (first load or pull-to-refresh). Any other page is
                // appended.
                if (currentPage == 0) {
                    mShareList.clear();
                }
                if (!EmptyUtils.isEmpty(list)) {
                    mShareList.addAll(list);
                    mEmptyLayout.setVisibility(View.GONE);
                } else if (mShareList.isEmpty()) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }
                // The list is not redrawn here. The adapter is notified in getServerUserList,
                // after mUserList is filled, or at once when no user info is stored.
                getServerUserList();
            }

            @Override
            public void onFailure(String requestTag, int errorNo, String strMsg) {
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
            }
        });
        oneOSListShareAPI.list();
    }

    /**
     * Loads the user list and then redraws the share list. When LoginManage holds no OneServer
     * user info, the list is redrawn at once without users.
     */
    private void getServerUserList() {
        if (mLoginSession == null) {
            mLoginSession = LoginManage.getInstance().getLoginSession();
        }
        OneServerUserInfo mOneServerUserInfo = LoginManage.getInstance().getOneServerUserInfo();
        if (mOneServerUserInfo == null) {
            mAdapter.notifyDataSetChanged();
            return;
        }
        String accessToken = mOneServerUserInfo.getAccessToken();
        // The request is built from the OneServer access token and the current device's serial
        // number.
        String sn = mLoginSession.getDeviceInfo().getSn();
        OneServerListUsersAPI api = new OneServerListUsersAPI(accessToken, sn);
        api.setOnListUserListener(new OneServerListUsersAPI.OnListUserListener() {
            @Override
            public void onStart(String requestTag) {
                Log.d(TAG, "onStart: get users from OneServer");
            }

            @Override
            public void onSuccess(String requestTag, ArrayList<OneServerUserDevice> userList, JSONArray errorArray) {
                // Success replaces mUserList completely and also leaves select mode. Any selection
                // made while the request was running is therefore dropped.
                mRefreshHeaderView.stopRefresh();
                mUserList.clear();
                mSelectedList.clear();
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false, false);
                for (OneServerUserDevice oneServerUserDevice : userList) {
                    mUserList.add(oneServerUserDevice);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String requestTag, int httpCode, String content) {
                // On failure mUserList keeps its previous contents, and select mode is closed.
                ToastHelper.showToast(HttpErrorNo.getServerMsg(httpCode, content));
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false, false);
            }
        });
        api.list();
    }

    private void deleteShare() {
        // Builds the list of ids to send from the selected records' ids, converted with
        // Integer.valueOf.
        ArrayList<Integer> idList = new ArrayList<>();
        for (ShareRecord shareRecord : mSelectedList) {
            idList.add(Integer.valueOf(shareRecord.getId()));
        }
        OneOSDeleteShareAPI oneOSDeleteShareAPI = new OneOSDeleteShareAPI(mLoginSession);
        oneOSDeleteShareAPI.setOnRequestListener(new OneOSDeleteShareAPI.OnRequestListener() {
            @Override
            public void onStart(String s) {

            }

            @Override
            public void onSuccess(String s) {
                // On success the selection is cleared and select mode is left. The pull header is
                // then asked to refresh, so the list is reloaded.
                ToastHelper.showToast(R.string.tip_share_success);
                doAll(false);
                showSelectedView(false);
                mRefreshHeaderView.startRefresh();
                mCurActivity.mTitleBackLayout.showSelectedView(false, false);
            }

            @Override
            public void onFailure(String s, int i, String s1) {
                // On failure the selection is also cleared and select mode left, but the list is
                // not reloaded.
                doAll(false);
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false, false);
                ToastHelper.showToast(R.string.tip_share_failed);
            }
        });
        // One request covers all selected ids.
        oneOSDeleteShareAPI.refuse(idList);
    }

    /**
     * Switches select mode on or off and always empties mSelectedList. The activity's tabs, the
     * title bar, the bottom panel and the adapter's checkboxes all follow isShow.
     */
    public void showSelectedView(boolean isShow) {
        mCurActivity.updateTab(isShow);
        mSelectedList.clear();
        if (isShow) {
            isSelectView = true;
            // Only entering select mode updates the title here. Callers that leave it also call
            // the title bar's two-argument showSelectedView.
            mCurActivity.mTitleBackLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
        } else {
            isSelectView = false;
            mManagePanel.setVisibility(View.GONE);
        }
        mAdapter.setSelectMode(isShow);
    }
}
