/*
 * Shows the current session's link shares in a paged, pull-to-refresh list and lets the user open
 * a share, copy its link or cancel shares in bulk. onCreateView builds the views, reads the login
 * session and loads page 0; getShareList then fills mShareList page by page and redraws the
 * adapter. A long press or the select button enters select mode, where clicks add or remove
 * entries in mSelectedList. updateSelectView, doAll and showSelectedView keep the bottom panel and
 * the host activity's title bar in step with that selection. Panel actions copy the first selected
 * share's link to the clipboard, or cancel every selected share after a confirmation dialog and
 * then reload.
 */
package com.lenovo.smartpan.ui.main.sharedfiles;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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

public class LinkSharedFragment extends Fragment {

    private static final String TAG = "LinkSharedFragment";
    /**
     * Host activity, cast in initViews; its title bar, tab state and view lookup are used
     * throughout, so this fragment only works inside SharedFilesActivity.
     */
    private SharedFilesActivity mCurActivity;
    private LoginSession mLoginSession;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    private ShareListAdapter mAdapter;
    private FileManagePanel mManagePanel;
    /**
     * Page index of the last loaded page and the page count, both taken from the server reply in
     * getShareList and compared by the load-more footer.
     */
    private int mCurPage = 0;
    private int mTotalPages = 0;
    /**
     * True while in select mode; item clicks then toggle selection instead of opening the share.
     */
    private boolean isSelectView = false;
    /**
     * Both lists are handed to the adapter's constructor and are only changed in place, never
     * reassigned, before the adapter is notified.
     */
    private ArrayList<ShareInfo> mShareList = new ArrayList<>();
    private ArrayList<ShareInfo> mSelectedList = new ArrayList<>();

    private void initEmptyLayout(View view) {
        mEmptyLayout = mCurActivity.$(view, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_share_file);
        mEmptyLayout.setEmptyContent(R.string.tip_no_to_me_shared_files);
    }

    private void initAdapter(View view) {
        mRecyclerView = view.findViewById(R.id.recycler_view);
        RecyclerLinearLayoutManager layoutManager = new RecyclerLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new ShareListAdapter(getContext(), mLoginSession, mShareList, mSelectedList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, final View view, int position) {
                // In select mode the checkbox state is read before toggling. A checked box means
                // the item was selected, so it is removed; otherwise it is added.
                if (isSelectView) {
                    CheckBox cb = mCurActivity.$(view, R.id.cb_select);
                    ShareInfo info = mShareList.get(position);
                    if (cb.isChecked()) {
                        mSelectedList.remove(info);
                    } else {
                        mSelectedList.add(info);
                    }
                    cb.toggle();
                    updateSelectView();
                } else {
                    // Outside select mode the intent for the share's file list is prepared first,
                    // with the share code, its secret and isLocal false.
                    ShareInfo shareInfo = mShareList.get(position);
                    Intent intent = new Intent(mCurActivity, ShareFileListActivity.class);
                    intent.putExtra("code", shareInfo.getCode());
                    intent.putExtra("mShareAuth", shareInfo.getSecret());
                    intent.putExtra("isLocal", false);

                    String sn = mLoginSession.getDeviceInfo().getSn();
                    // Check that the share is still accessible before opening it
                    OneServerListShareFilesAPI listShareFilesAPI = new OneServerListShareFilesAPI(shareInfo.getCode(), shareInfo.getSecret(), sn);
                    listShareFilesAPI.setOnListListener(new OneServerListShareFilesAPI.OnRequestListener() {
                        @Override
                        public void onStart(String tag) {

                        }

                        @Override
                        public void onSuccess(String tag, ArrayList<OneOSFile> data) {
                            // The file list activity is started only after the share's files were
                            // listed successfully; on failure the user stays here.
                            LinkSharedFragment.this.startActivity(intent);
                        }

                        @Override
                        public void onFailure(String tag, int code, String errorMsg) {
                            // Error code -40006 gets the dedicated share-expired message; any
                            // other code is turned into a server message by HttpErrorNo.
                            if (code == -40006) {
                                ToastHelper.showToast(R.string.share_expired);
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getServerMsg(code, errorMsg));
                            }
                        }
                    });
                    listShareFilesAPI.list();

                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // showSelectedView clears mSelectedList, so the pressed item must be added after
                // entering select mode or it would be wiped at once.
                if (!isSelectView) {
                    showSelectedView(true);
                    mSelectedList.add(mShareList.get(position));
                } else {
                    CheckBox cb = mCurActivity.$(view, R.id.cb_select);
                    boolean check = cb.isChecked();
                    ShareInfo info = mShareList.get(position);
                    if (check) {
                        mSelectedList.remove(info);
                    } else {
                        mSelectedList.add(info);
                    }
                    cb.toggle();
                }
                // Runs for both branches so the panel and the selected count reflect the change.
                // Returning true consumes the long press so no normal click follows.
                updateSelectView();
                return true;
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the select button reacts, and only outside select mode; inside select mode
                // it does nothing here.
                if (view.getId() == R.id.ibtn_select) {
                    if (!isSelectView) {
                        showSelectedView(true);
                        mSelectedList.add(mShareList.get(position));
                        updateSelectView();
                    }
                }
            }
        });
    }

    private void initViews(View parentView) {
        // Must run before the helpers below, since they read the host activity through
        // mCurActivity.
        mCurActivity = (SharedFilesActivity) getActivity();
        initEmptyLayout(parentView);
        initAdapter(parentView);

        mRefreshHeaderView = parentView.findViewById(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView baseHeaderView) {
                // The 300 ms delay lets the refresh animation show before page 0 is requested; a
                // page-0 reply replaces the whole list.
                baseHeaderView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getShareList(0);
                    }
                }, 300L);
            }
        });
        mRefreshFooterView = parentView.findViewById(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView baseFooterView) {
                baseFooterView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Pages are counted from zero, so with mCurPage 2 and mTotalPages 3 the
                        // check 3 >= 3 is true: no request is sent, the footer stops and "all
                        // loaded" is shown.
                        if (mCurPage + 1 >= mTotalPages) {
                            ToastHelper.showToast(R.string.all_loaded);
                            mRefreshFooterView.stopLoad();
                        } else {
                            getShareList(mCurPage + 1);
                        }
                    }
                }, 300L);
            }
        });
        mManagePanel = mCurActivity.$(parentView, R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(new FileManagePanel.OnFileManageListener()  {

            @Override
            public void onDismiss() {
                // Closing the panel first empties the selection and updates counts, then leaves
                // select mode.
                doAll(false);
                showSelectedView(false);
            }

            @Override
            public void onClick(View v, ArrayList<?> selectedList, FileManageAction opAction) {
                // Every action needs at least one selected item; an empty or null selection only
                // shows a hint.
                if (!EmptyUtils.isEmpty(selectedList)) {
                    if (opAction == FileManageAction.COPY) {
                        // Copy uses only the first selected share, even when several are selected.
                        ShareInfo shareInfo = (ShareInfo) selectedList.get(0);
                        String code = shareInfo.getCode();
                        String secreteCode = shareInfo.getSecret();
                        // The shared text is built from the format string with the share URL, made
                        // from the code, and the secret code filled in.
                        String shareLink = String.format(getString(R.string.format_share_content), "https://share.example/s/#/" + code, secreteCode);
                        if (!EmptyUtils.isEmpty(shareLink)) {
                            ClipboardManager cmb = (ClipboardManager) mCurActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                            //将数据放到粘贴板上
                            cmb.setPrimaryClip(ClipData.newPlainText("text", shareLink));
                            Log.d(TAG, "onClick: share link copied");
                            ToastHelper.showToast("链接复制成功");
                            showSelectedView(false);
                        }
                    } else if (opAction == FileManageAction.CANCEL_SHARE) {
                        // Cancelling is not sent at once; it waits for confirmation in the dialog.
                        showDeleteView();
                    }
                } else {
                    ToastHelper.showToast(R.string.tip_select_file);
                }
            }
        });
    }

    private void showDeleteView() {
        new LenovoDialog.Builder(mCurActivity)
                .title(R.string.sure_cancel_share)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction action) {
                        // The dialog is dismissed before the request starts, so a second tap
                        // cannot confirm twice.
                        dialog.dismiss();
                        deleteShare();
                    }
                }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction action) {
                dialog.dismiss();
            }
        }).show();
    }

    private void deleteShare() {
        // All selected shares are cancelled in one request by their codes; mSelectedList must
        // still hold the selection here, so select mode must not have been left yet.
        List<String> codeList = new ArrayList<>();
        for (ShareInfo info : mSelectedList) {
            codeList.add(info.getCode());
        }
        OneServerShareCancelAPI mServerShareCancelAPI = new OneServerShareCancelAPI(mLoginSession.getSession());
        mServerShareCancelAPI.setRequestListener(new OneServerShareCancelAPI.OnRequestListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag) {
                ToastHelper.showToast(R.string.tip_share_success);
                // On success the selection and select mode are reset, then the header's refresh is
                // started, whose listener from initViews reloads page 0.
                doAll(false);
                showSelectedView(false);
                mRefreshHeaderView.startRefresh();
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false,false);
            }

            @Override
            public void onFailure(String tag, int code, String errorMsg) {
                // On failure the list is kept as it is; only select mode is left.
                ToastHelper.showToast(R.string.tip_share_failed);
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false,false);
            }
        });
        mServerShareCancelAPI.delete(codeList);
    }

    private void updateSelectView() {
        // Pushes the current selection to the bottom panel and shows total versus selected counts
        // in the title bar.
        mManagePanel.updateSharePanelItems(false, mSelectedList);
        mCurActivity.mTitleBackLayout.updateCount(mShareList.size(), mSelectedList.size());
    }

    public void doAll(boolean selectAll) {
        // Clearing first means doAll(true) yields exactly the loaded shares with no duplicates,
        // and doAll(false) an empty selection.
        mSelectedList.clear();
        if (selectAll) mSelectedList.addAll(mShareList);
        mCurActivity.mTitleBackLayout.updateCount(mShareList.size(), mSelectedList.size());
        mAdapter.notifyDataSetChanged();
        mManagePanel.updateSharePanelItems(false, mSelectedList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_link, container, false);
        initViews(view);
        // getShareList on the next line reads the session token and device serial from this
        // session.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        getShareList(0);
        return view;
    }


    private void getShareList(int offset) {
        // The argument is the page index to fetch: 0 for a fresh load, mCurPage + 1 for load-more.
        OneServerListShareAPI mServerListShareAPI = new OneServerListShareAPI(mLoginSession.getSession(), offset, mLoginSession.getDeviceInfo().getSn());
        OneServerListShareAPI.OnListShareListener listener = new OneServerListShareAPI.OnListShareListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, int curPage, int totalPages, ArrayList<ShareInfo> sharelist) {
                // Both indicators are stopped whichever of the two started the request.
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                mTotalPages = totalPages;
                mCurPage = curPage;
                // Only a page-0 reply replaces the list; later pages are appended to it.
                if (0 == curPage) {
                    mShareList.clear();
                }
                // Empty-view visibility follows the whole loaded list, not only the page just received.
                if (!EmptyUtils.isEmpty(sharelist)) {
                    mShareList.addAll(sharelist);
                    mEmptyLayout.setVisibility(View.GONE);
                } else if (mShareList.isEmpty()) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
                // A successful load always leaves select mode, which also clears any selection
                // made against the old list.
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false,false);
            }

            @Override
            public void onFailure(String tag, int code, String errorMsg) {
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(code, errorMsg));
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false,false);
            }
        };
        mServerListShareAPI.setOnListShareListener(listener);
        mServerListShareAPI.list();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is null until onCreateView has run; after that each resume re-reads the login
        // session and passes it to the adapter.
        if (mAdapter != null) {
            mLoginSession = LoginManage.getInstance().getLoginSession();
            mAdapter.setLoginSession(mLoginSession);
        }
    }

    public void showSelectedView(boolean isShow) {
        mCurActivity.updateTab(isShow);
        // Each switch in or out of select mode starts with an empty selection, so callers that
        // want a preselected item add it after this call.
        mSelectedList.clear();
        if (isShow) {
            isSelectView = true;
            mCurActivity.mTitleBackLayout.showSelectedView(true);
            mManagePanel.showPanel(true);
        } else {
            isSelectView = false;
            mCurActivity.mTitleBackLayout.showSelectedView(false,false);
            mManagePanel.hidePanel(true, true);
        }
        // The adapter is switched last, after isSelectView and the selection list have been set
        // for the new mode.
        mAdapter.setSelectMode(isShow);
    }

}
