/*
 * Shows the share records the logged-in user created ("from_me") in a paged pull-to-refresh list,
 * and lets the user multi-select them and cancel those shares. getShareList loads pages: page 0
 * replaces the list and later pages append to it, while mCurPage and mTotalPages decide whether
 * the load-more footer fetches anything. Selection is kept in mSelectedList, which is shared with
 * the adapter, and isSelectView decides whether a tap toggles selection or opens the share's file
 * list. Selection changes go through updateSelectPosition or doAll to the bottom panel and the
 * host activity's title bar. showSelectedView always empties the selection, so code that enters
 * select mode adds the first record after calling it.
 */
package com.lenovo.smartpan.ui.main.sharedfiles;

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
import com.lenovo.smartpan.model.adapter.LocalShareListAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSDeleteShareAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListShareAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.ShareRecord;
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

public class MySharedFragment extends Fragment {
    private static final String TAG = "MySharedFragment";
    private RecyclerView mRecyclerView;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private EmptyLayout mEmptyLayout;
    private LocalShareListAdapter mAdapter;
    /**
     * Set by casting getActivity(), so this fragment only works inside SharedFilesActivity; the
     * title bar and tab updates all go through it.
     */
    private SharedFilesActivity mCurActivity;
    private LoginSession mLoginSession;
    private FileManagePanel mManagePanel;

    private int mCurPage = 0; // 当前页
    private int mTotalPages = 0; // 全部页数
    /**
     * Handed to the adapter at construction; the code edits it in place and then calls
     * notifyDataSetChanged instead of passing a new list.
     */
    private ArrayList<ShareRecord> mShareList = new ArrayList<>();
    private ArrayList<ShareRecord> mSelectedList = new ArrayList<>();
    /**
     * True while the list is in multi-select mode; only showSelectedView changes it.
     */
    private boolean isSelectView = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_link, container, false);
        initViews(view);
        // Must be set before getShareList, which reads the user name from the session.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        getShareList(0);
        return view;
    }

    private void initViews(View view) {
        mCurActivity = (SharedFilesActivity) getActivity();

        initEmptyLayout(view);
        initAdapter(view);

        mRefreshHeaderView = view.findViewById(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // Reloads from page 0 after a 300 ms delay; onSuccess and onFailure both stop the
                // header animation.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getShareList(0);
                    }
                }, 300);
            }
        });

        mRefreshFooterView = view.findViewById(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView footerView) {
                footerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Pages are zero-based. For example, with mCurPage 2 and mTotalPages 3, 3
                        // >= 3 means everything is loaded. An empty result with 0 pages also ends
                        // here. stopLoad is called directly because no request will finish the
                        // footer.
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
            public void onClick(View v, ArrayList<?> selectItems, FileManageAction action) {
                // An action with nothing selected is ignored.
                if (EmptyUtils.isEmpty(selectItems))
                    return;

                if (action == FileManageAction.CANCEL_SHARE) {
                    showDeleteView();
                }
            }

            @Override
            public void onDismiss() {
                // Closing the panel clears every checkbox and leaves select mode.
                doAll(false);
                showSelectedView(false);
            }
        });
    }

    private void initEmptyLayout(View view) {
        mEmptyLayout = mCurActivity.$(view, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_share_file);
        mEmptyLayout.setEmptyContent(R.string.tip_no_to_me_shared_files);
    }

    private void initAdapter(View view) {
        mRecyclerView = view.findViewById(R.id.recycler_view);
        RecyclerLinearLayoutManager llm = new RecyclerLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(llm);

        // The adapter gets the same two lists this fragment edits, so it draws rows and checkbox
        // states from them.
        mAdapter = new LocalShareListAdapter(getContext(), mLoginSession, mShareList, mSelectedList);
        mAdapter.setMyShare(true);
        mAdapter.setCheckAble(true);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The checkbox state before toggle decides whether the record is removed or added,
                // so the list and the box stay in step.
                if (isSelectView) {
                    CheckBox cb = mCurActivity.$(view, R.id.cb_select);
                    ShareRecord record = mShareList.get(position);
                    if (cb.isChecked()) {
                        mSelectedList.remove(record);
                    } else {
                        mSelectedList.add(record);
                    }
                    cb.toggle();
                    updateSelectPosition();
                } else {
                    // Outside select mode a tap opens the share's contents by its id, marked as
                    // local and as the user's own share.
                    ShareRecord record = mShareList.get(position);
                    Intent intent = new Intent(mCurActivity, ShareFileListActivity.class);
                    intent.putExtra("sid", record.getId());
                    intent.putExtra("isLocal", true);
                    intent.putExtra("isMyShare", true);
                    startActivity(intent);
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                if (!isSelectView) {
                    // showSelectedView clears mSelectedList, so the pressed record must be added
                    // after it.
                    showSelectedView(true);
                    mSelectedList.add(mShareList.get(position));
                } else {
                    CheckBox cb = mCurActivity.$(view, R.id.cb_select);
                    ShareRecord record = mShareList.get(position);
                    if (cb.isChecked()) {
                        mSelectedList.remove(record);
                    } else {
                        mSelectedList.add(record);
                    }
                    cb.toggle();
                }
                updateSelectPosition();

                // Returning true marks the long press as handled.
                return true;
            }
        });

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                int id = view.getId();

                // The select button only enters select mode; while already in select mode it does
                // nothing.
                if (id == R.id.ibtn_select) {
                    if (!isSelectView) {
                        showSelectedView(true);
                        mSelectedList.add(mShareList.get(position));
                        updateSelectPosition();
                    }
                }
            }
        });
    }

    private void getShareList(final int page) {
        // Asks for shares created by ("from_me") the current user only.
        String userName = mLoginSession.getUserInfo().getName();
        ArrayList<String> userList = new ArrayList<>();
        userList.add(userName);
        OneOSListShareAPI api = new OneOSListShareAPI(mLoginSession, page, "from_me", userList);
        api.setOnListShareListener(new OneOSListShareAPI.OnListShareListener() {
            @Override
            public void onStart(String path) {

            }

            @Override
            public void onSuccess(String path, int page, int totalPages, ArrayList<ShareRecord> shareList) {
                // Both indicators are stopped because either a refresh or a load-more may have
                // started this request.
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();

                mTotalPages = totalPages;
                // The page number comes from the response, not from the request, and later
                // load-more requests ask for this page plus one.
                mCurPage = page;
                if (mCurPage == 0) {
                    mShareList.clear();
                }

                // An empty later page leaves the rows already shown; the empty layout appears only
                // when the whole list is empty.
                if (!EmptyUtils.isEmpty(shareList)) {
                    mShareList.addAll(shareList);
                    mEmptyLayout.setVisibility(View.GONE);
                } else if (mShareList.isEmpty()) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
                // Every successful load leaves select mode and drops the selection, because the
                // rows may have changed position.
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false, false);
            }

            @Override
            public void onFailure(String path, int errorNo, String strMsg) {
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false, false);
            }
        });
        api.list();
    }

    private void deleteShare() {
        // Only the ids of the selected records are sent to the server.
        ArrayList<Integer> idList = new ArrayList<>();
        for (ShareRecord record : mSelectedList) {
            idList.add(record.getId());
        }

        OneOSDeleteShareAPI api = new OneOSDeleteShareAPI(mLoginSession);
        api.setOnRequestListener(new OneOSDeleteShareAPI.OnRequestListener() {
            @Override
            public void onStart(String path) {
            }

            @Override
            public void onSuccess(String path) {
                ToastHelper.showToast(R.string.tip_share_success);
                doAll(false);
                showSelectedView(false);
                // Restarts the pull header, whose listener from initViews reloads page 0 so the
                // cancelled shares disappear.
                mRefreshHeaderView.startRefresh();
                mCurActivity.mTitleBackLayout.showSelectedView(false, false);

            }

            @Override
            public void onFailure(String path, int errorNo, String strMsg) {
                ToastHelper.showToast(R.string.tip_share_failed);
                // A failed cancel also clears the selection and leaves select mode, so the user
                // has to select again to retry.
                doAll(false);
                showSelectedView(false);
                mCurActivity.mTitleBackLayout.showSelectedView(false, false);
            }
        });
        api.remove(idList);
    }

    private void showDeleteView() {
        new LenovoDialog.Builder(mCurActivity)
                .title(R.string.sure_cancel_share)
                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                // Only the confirm button calls deleteShare; cancel just closes the dialog.
                dialog.dismiss();
                deleteShare();
            }
        }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void updateManageView() {
        mManagePanel.updateSharePanelItems(true, mSelectedList);
    }

    /**
     * Keeps the bottom panel and the title count in step. For example, with 10 rows and 3
     * selected, the title gets updateCount(10, 3).
     */
    private void updateSelectPosition() {
        updateManageView();
        mCurActivity.mTitleBackLayout.updateCount(mShareList.size(), mSelectedList.size());
    }

    /**
     * Public so the host can select all or none. true copies every loaded row, for example 20 of
     * 20, and false leaves 0. Only pages loaded so far are included.
     */
    public void doAll(boolean selected) {
        mSelectedList.clear();
        if (selected)
            mSelectedList.addAll(mShareList);
        mCurActivity.mTitleBackLayout.updateCount(mShareList.size(), mSelectedList.size());
        mAdapter.notifyDataSetChanged();
        mManagePanel.updateSharePanelItems(true, mSelectedList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is null if the view was never created. The session is read again so the adapter
        // uses the current login.
        if (mAdapter != null) {
            mLoginSession = LoginManage.getInstance().getLoginSession();
            mAdapter.setLoginSession(mLoginSession);
        }
    }

    public void showSelectedView(boolean isShow) {
        // Tells the host to change its tabs for the mode, then empties the selection in both
        // directions.
        mCurActivity.updateTab(isShow);
        mSelectedList.clear();
        if (isShow) {
            isSelectView = true;
            mCurActivity.mTitleBackLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
        } else {
            isSelectView = false;
            mManagePanel.setVisibility(View.GONE);
        }
        // Switches the adapter's rows between normal and checkbox display.
        mAdapter.setSelectMode(isShow);
    }
}
