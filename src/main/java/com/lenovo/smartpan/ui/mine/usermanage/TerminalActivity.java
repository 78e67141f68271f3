/*
 * Lists the terminals logged in under one user, named by the "username" extra, and lets several be
 * selected and removed. Each resume, pull-to-refresh and successful delete runs two independent
 * server calls. One writes the count/limit text and the description; the other replaces the list.
 * mTerminalList and mSelectedTerminal are the same list objects handed to TerminalListAdapter, so
 * edits to them show up after notifyDataSetChanged. Deleting goes through a confirm dialog, sends
 * the ids of all selected terminals, then reloads both calls, which also empties the selection.
 */
package com.lenovo.smartpan.ui.mine.usermanage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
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
 * 设备登录终端管理
 */
public class TerminalActivity extends BaseActivity {
    private static final String TAG = TerminalActivity.class.getSimpleName();

    // 标题
    private TitleBackLayout mTitleLayout;
    //用户名
    private String username;
    //刷新
    private NormalHeaderView mRefreshHeaderView;
    //终端列表
    private ArrayList<TerminalInfo> mTerminalList = new ArrayList<TerminalInfo>();
    //已选中终端列表
    private ArrayList<TerminalInfo> mSelectedTerminal = new ArrayList<TerminalInfo>();
    //列表
    private RecyclerView mRecyclerView;
    //adapter
    private TerminalListAdapter mAdapter;
    // 删除按钮
    private RelativeLayout mDeleteLayout;
    //登录终端管理描述
    private TextView mDescTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terminal_list);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both calls run on every resume with no ordering between them. Either one finishes the
        // activity if username is empty.
        getLimit();
        getTerminalList();
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        //接收Intent传值信息
        Intent intent = getIntent();
        // With no intent, no views are bound and username stays null, so getLimit in onResume
        // finishes the activity.
        if (intent == null) {
            return;
        }
        // username keys every server call below.
        username = intent.getStringExtra("username");
        mTitleLayout = $(R.id.layout_title);//标题
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setTitle(R.string.txt_user_login_terminal);
        mTitleLayout.setRightTxtColor(R.color.text_black_40);
        mTitleLayout.setOnClickBack(this);
        // The right text starts hidden; getLimit later writes the count/limit into it.
        mTitleLayout.setRightTxtVisible(View.GONE);
        //终端列表
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        // The adapter receives the two lists this activity mutates, so it sees changes to the list
        // and the selection without being handed new data.
        mAdapter = new TerminalListAdapter(R.layout.item_recyclerview_terminallist, mTerminalList, mSelectedTerminal);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping toggles membership in mSelectedTerminal. contains and remove use
                // TerminalInfo.equals. A full notifyDataSetChanged redraws every row's selected
                // state.
                TerminalInfo info = mTerminalList.get(position);
                if (mSelectedTerminal.contains(info)) {
                    mSelectedTerminal.remove(info);
                } else {
                    mSelectedTerminal.add(info);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        EmptyLayout emptyLayout = $(R.id.layout_empty, View.GONE);
        //删除
        mDeleteLayout = $(R.id.layout_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog opens only when at least one terminal is selected; otherwise
                // a prompt asks the user to select one.
                if (!EmptyUtils.isEmpty(mSelectedTerminal)) {
                    showDialog();
                } else {
                    ToastHelper.showToast(R.string.txt_please_select_terminal);
                }
            }
        });
        //下拉刷新
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // The reload runs 300 ms after the pull. The refresh header is stopped by
                // getTerminalList's callbacks, not by getLimit.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getLimit();
                        getTerminalList();
                    }
                }, 300);
            }
        });
        //登录终端管理描述
        mDescTv = $(R.id.tv_desc);
    }

    /**
     * 根据用户名，获取终端登录限制信息
     */
    private void getLimit() {
        // An empty username finishes the screen before any request is built.
        if (EmptyUtils.isEmpty(username)) {
            finish();
            return;
        }
        //创建对象
        OneServerTermLimitAPI api = new OneServerTermLimitAPI(mLoginSession.getSession(), mLoginSession.getDeviceInfo().getSn(), username);
        //查看单用户终端登录限制
        api.setOnTerminalListener(new OneServerTermLimitAPI.OnTerminalListener() {
            @Override
            public void onStart(String token) {
            }

            @Override
            public void onSuccess(String token, int count, int limit) {
                //设置：已登录终端个数/上限
                mTitleLayout.setRightTxt(String.format(getString(R.string.format_login_terminal), count + "/" + limit));
                //设置：多用户登录终端数量管理提示文言
                mDescTv.setText(R.string.tips_delete_user_for_manage);
            }

            @Override
            public void onFailure(String token, int errorNo, String errorMsg) {
            }
        });
        api.getInfo();
    }

    /**
     * 根据用户名，获取终端信息列表
     */
    private void getTerminalList() {
        if (EmptyUtils.isEmpty(username)) {
            finish();
            return;
        }
        //创建对象
        OneServerTerminalAPI api = new OneServerTerminalAPI(mLoginSession.getSession(), mLoginSession.getDeviceInfo().getSn(), username);
        //获取设备登录终端列表
        api.setOnTerminalListener(new OneServerTerminalAPI.OnTerminalListener() {
            @Override
            public void onStart(String token) {
            }

            @Override
            public void onSuccess(String token, ArrayList<TerminalInfo> terminals) {
                //列表刷新
                mRefreshHeaderView.stopRefresh();
                //清空
                mTerminalList.clear();
                //清空
                mSelectedTerminal.clear();
                //设置：终端列表
                mTerminalList.addAll(terminals);
                //adapter
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String token, int errorNo, String errorMsg) {
                //刷新隐藏
                mRefreshHeaderView.stopRefresh();
                // On failure the old list and selection are kept, and a toast reports the device
                // error message.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errorMsg));
            }
        });
        api.getList();
    }

    /**
     * 删除终端登录弹框
     */
    private void showDialog() {
        // Only the positive button calls deleteTerminal, after dismissing the dialog. Cancel and
        // other dismissals change nothing.
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.txt_delete_terminal)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        deleteTerminal();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                })
                .show();
    }

    /**
     * 删除终端登录
     */
    private void deleteTerminal() {
        // A null session closes the screen before any ids are gathered.
        if (mLoginSession == null) {
            finish();
            return;
        }
        // Ids are collected in selection order, which is the order the rows were tapped.
        ArrayList<String> ids = new ArrayList<String>();
        //遍历所有已选中终端
        for (TerminalInfo item : mSelectedTerminal) {
            //添加要删除的终端ID
            ids.add(item.getId());
        }
        // If the selection is empty at this point, no request is sent and the user is prompted
        // instead.
        if (EmptyUtils.isEmpty(mSelectedTerminal)) {
            ToastHelper.showToast(R.string.txt_please_select_terminal);
            return;
        }
        //创建对象
        OneServerTermManageAPI api = new OneServerTermManageAPI(mLoginSession.getSession()
                , mLoginSession.getDeviceInfo().getSn()
                , username, ids);//删除该用户下的指定终端
        //删除设备登录终端
        api.setOnTerminalListener(new OneServerTermManageAPI.OnTerminalListener() {
            @Override
            public void onStart(String token) {
                showLoading(R.string.deleting_file, true);
            }

            @Override
            public void onSuccess(String token) {
                //dialog消失
                dismissLoading();
                // Success reloads the limit and the list, which clears the selection. On failure
                // the selection is kept, so the delete can be confirmed again.
                ToastHelper.showToast(R.string.delete_file_success);
                //重新获取
                getLimit();
                getTerminalList();
            }

            @Override
            public void onFailure(String token, int errorNo, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errorMsg));
            }
        });
        api.delete();
    }

}
