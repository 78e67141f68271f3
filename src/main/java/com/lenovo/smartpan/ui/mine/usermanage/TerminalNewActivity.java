/*
 * Lists the terminals logged in under the user named by the "username" intent extra, and lets the
 * user pick some of them and delete them on the server. Every onResume and every pull-to-refresh
 * sends two requests. One puts "count/max" into the title bar's right text. The other refills
 * mTerminalList and clears the selection. Row taps add a terminal to mSelectedTerminal or take it
 * out, and the adapter is built with that list. The delete button asks for confirmation, then
 * sends the selected ids and closes the screen on success.
 */
package com.lenovo.smartpan.ui.mine.usermanage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.adapter.TerminalListAdapter;
import com.lenovo.smartpan.model.serverapi.OneServerTermLimitAPI;
import com.lenovo.smartpan.model.serverapi.OneServerTermManageAPI;
import com.lenovo.smartpan.model.serverapi.OneServerTerminalAPI;
import com.lenovo.smartpan.model.serverapi.bean.TerminalInfo;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

/**
 * Description：终端列表页面
 */

public class TerminalNewActivity extends BaseActivity {
    private static final String TAG = "TerminalNewActivity";
    private RecyclerView mRecyclerView;
    private NormalHeaderView mRefreshHeaderView;
    private String username;
    private TitleBackLayout mTitleLayout;
    private TextView mDeleteLayout;

    /**
     * Both lists go to the adapter in initViews and are only ever changed in place. mTerminalList
     * mirrors the last server answer, and mSelectedTerminal holds the rows the user has tapped.
     */
    private ArrayList<TerminalInfo> mTerminalList = new ArrayList();
    private ArrayList<TerminalInfo> mSelectedTerminal = new ArrayList<>();
    private TerminalListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal_new_list);
        initViews();
    }

    /**
     * Runs on first display and again on every return to this screen, so the limit and the list
     * are fetched fresh each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getLimit();
        getTerminalList();
    }

    /**
     * The username read here is checked by getLimit and getTerminalList, which finish the activity
     * when it is empty.
     */
    private void initViews() {
        Intent mIntent = getIntent();
        if (null == mIntent) {
            return;
        }
        username = mIntent.getStringExtra("username");

        mTitleLayout = (TitleBackLayout) $(R.id.layout_title);
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setTitle(R.string.txt_user_login_terminal_max);
        mTitleLayout.setRightTxtColor(R.color.text_black_40);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setRightTxtVisible(View.GONE);

        mRecyclerView = (RecyclerView) $(R.id.recycler_view);
        //设置布局
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mAdapter = new TerminalListAdapter(R.layout.item_recyclerview_terminallist, mTerminalList, mSelectedTerminal);
        //设置adapter
        mRecyclerView.setAdapter(mAdapter);

        // Tapping a row toggles it: the first tap on a terminal selects it and a second tap on the
        // same row unselects it. The contains/remove check goes through TerminalInfo's equals. A
        // full notifyDataSetChanged redraws every row so the adapter can show the new selection.
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                TerminalInfo info = mTerminalList.get(position);
                if (mSelectedTerminal.contains(info)) {
                    mSelectedTerminal.remove(info);
                } else {
                    mSelectedTerminal.add(info);
                }
                mAdapter.notifyDataSetChanged();
            }
        });


        EmptyLayout mEmptyLayout = (EmptyLayout) $(R.id.layout_empty, View.GONE);

        // The confirmation dialog opens only when at least one terminal is selected; otherwise a
        // toast asks the user to pick one.
        mDeleteLayout = (TextView) $(R.id.tv_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!EmptyUtils.isEmpty(mSelectedTerminal)) {
                    showDialog();
                } else {
                    ToastHelper.showToast(R.string.txt_please_select_terminal);
                }
            }
        });
        mRefreshHeaderView = (NormalHeaderView) $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // The reload waits 300 ms after the pull. The header stops spinning when the list
                // request answers, whether it succeeds or fails, or when it is skipped.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getLimit();
                        getTerminalList();
                    }
                }, 300);
            }
        });
    }

    /**
     * Finishes the activity when no username was passed. With no access token it returns quietly
     * and leaves the title as it is.
     */
    private void getLimit() {
        if (EmptyUtils.isEmpty(username)) {
            finish();
            return;
        }
        String accessToken = LoginManage.getInstance().
                getOneServerUserInfo().getAccessToken();
        if (EmptyUtils.isEmpty(accessToken)) {
            return;
        }
        OneServerTermLimitAPI api = new OneServerTermLimitAPI(accessToken, null, username);
        api.setOnTerminalListener(new OneServerTermLimitAPI.OnTerminalListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, int count, int max) {
                // Joins the two numbers with a slash before formatting, so count 3 and max 5 give
                // "3/5" inside the format_login_terminal text.
                mTitleLayout.setRightTxt(String.format(getString(R.string.format_login_terminal),
                        count + "/" + max));
            }

            // A failed limit request is ignored and the title keeps its previous text.
            @Override
            public void onFailure(String tag, int code, String mag) {
            }
        });
        api.getInfo();
    }

    /**
     * Fetches this user's terminal list with the stored access token. Every path out of this
     * method stops the refresh header, so a pull never leaves it spinning. The exception is a
     * missing username, which closes the screen instead.
     */
    private void getTerminalList() {
        if (EmptyUtils.isEmpty(username)) {
            finish();
            return;
        }
        String accessToken = LoginManage.getInstance().
                getOneServerUserInfo().getAccessToken();
        if (EmptyUtils.isEmpty(accessToken)) {
            mRefreshHeaderView.stopRefresh();
            return;
        }
        OneServerTerminalAPI api = new
                OneServerTerminalAPI(accessToken, null, username);
        api.setOnTerminalListener(new OneServerTerminalAPI.OnTerminalListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, ArrayList<TerminalInfo> list) {
                mRefreshHeaderView.stopRefresh();
                // The selection is cleared along with the list, so no entry from the previous
                // answer stays selected after a reload.
                mTerminalList.clear();
                mSelectedTerminal.clear();
                mTerminalList.addAll(list);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String tag, int code, String mag) {
                // On failure the old list and selection stay on screen. HttpErrorNo turns the code
                // and message into the toast text.
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, mag));
            }
        });
        api.getList();
    }

    /**
     * Only the positive button goes on to deleteTerminal, and it closes the dialog first. The
     * negative button just closes it.
     */
    private void showDialog() {
        new LenovoDialog.Builder(this).title(R.string.tips)
                .content(R.string.txt_delete_terminal)
                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                deleteTerminal();
            }
        }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        }).show();
    }

    /**
     * Sends the ids of every selected terminal in one delete request. With no access token the
     * activity finishes instead.
     */
    private void deleteTerminal() {
        String accessToken = LoginManage.getInstance().
                getOneServerUserInfo().getAccessToken();
        if (EmptyUtils.isEmpty(accessToken)) {
            finish();
            return;
        }
        ArrayList<String> delIds = new ArrayList<>();
        for (TerminalInfo delInfo : mSelectedTerminal) {
            delIds.add(delInfo.getId());
        }
        // The selection is checked again even though the button click checked it before the dialog
        // opened. An empty selection gives the same toast and sends no request.
        if (EmptyUtils.isEmpty(mSelectedTerminal)) {
            ToastHelper.showToast(R.string.txt_please_select_terminal);
            return;
        }

        OneServerTermManageAPI api = new OneServerTermManageAPI(accessToken, null,
                username, delIds);
        api.setOnTerminalListener(new OneServerTermManageAPI.OnTerminalListener() {
            @Override
            public void onStart(String tag) {
                // The loading indicator shown here is dismissed in both onSuccess and onFailure.
                showLoading(R.string.deleting_file, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                ToastHelper.showToast(R.string.delete_file_success);
                // After a successful delete the screen closes rather than reloading the list.
                finish();
            }

            @Override
            public void onFailure(String tag, int code, String mag) {
                // On failure the selection is kept, so the user can try the delete again without
                // picking the terminals a second time.
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, mag));
            }
        });
        api.delete();
    }
}
