/*
 * Shows the files of one torrent task, chosen by the "hash" intent extra. The user can flip each
 * file's priority between 0 and 1 and save the choice back to the service. Every onResume reloads
 * the file list with a loading dialog, and pull-to-refresh reloads it without one. Saving splits
 * file indexes into two "|"-joined groups and sends one priority request per group; a successful
 * save shows a toast and closes the screen.
 */
package com.lenovo.smartpan.ui.main.download;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.QbtFilesAdapter;
import com.lenovo.smartpan.model.oneos.api.download.QbtGetFilesAPI;
import com.lenovo.smartpan.model.oneos.api.download.QbtManageTaskAPI;
import com.lenovo.smartpan.model.oneos.qbt.QbtFileInfo;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class QtbTaskInfoActivity extends BaseActivity {
    private static final String TAG = "QtbTaskInfoActivity";
    private NormalHeaderView mRefreshHeaderView;
    private QbtFilesAdapter mAdapter;
    /**
     * Shared with the adapter; a file's position in this list is the index sent as its id when
     * saving.
     */
    private List<QbtFileInfo> mTaskFileList = new ArrayList<>();
    private LoginSession mLoginSession;
    /**
     * Set by initData only from a non-empty extra; used by both the file request and the priority
     * requests.
     */
    private String mTaskHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aria_task_info);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //加载任务详情
        initData();
    }

    private void initView() {
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setTitle("任务详情");
        titleLayout.setOnClickBack(this);
        titleLayout.setRightTxt(R.string.save);
        titleLayout.setRightTxtColor(R.color.actionsheet_blue);
        titleLayout.setOnRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTaskOption();
            }
        });
        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.line_gray).sizeResId(R.dimen.line_common_weight).showLastDivider().build());
        mAdapter = new QbtFilesAdapter(this, mTaskFileList);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Flips a file only on screen until saved: any priority above 0 becomes 0, and 0
                // or below becomes 1; for example, 6 becomes 0.
                int priority = mTaskFileList.get(position).getPriority();
                priority = priority > 0 ? 0 : 1;
                mTaskFileList.get(position).setPriority(priority);
                mAdapter.notifyDataSetChanged();
            }
        });
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView baseHeaderView) {
                // Reloads after 300 ms with isLoading false, so no dialog is shown.
                baseHeaderView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getQbtFiles(false);
                    }
                }, 300);
            }
        });
    }

    /**
     * Runs on every resume, and a successful load replaces the list, so unsaved priority flips are
     * lost when the screen is left and reopened.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            String hash = intent.getStringExtra("hash");
            // With a missing or empty hash nothing is requested, and the list stays as it was.
            if (EmptyUtils.isEmpty(hash)) {
                return;
            }
            mTaskHash = hash;
            getQbtFiles(true);
        }
    }

    private void getQbtFiles(final boolean isLoading) {
        QbtGetFilesAPI api = new QbtGetFilesAPI(mLoginSession);
        api.setOnListener(new QbtGetFilesAPI.OnGetTaskListener() {
            @Override
            public void onStart(String tag) {
                if(isLoading){
                    showLoading(R.string.loading, true);
                }
            }

            @Override
            public void onSuccess(String tag, ArrayList<QbtFileInfo> taskFileList) {
                mRefreshHeaderView.stopRefresh();
                // Refills the same list object the adapter holds, so notifyDataSetChanged is
                // enough.
                mTaskFileList.clear();
                mTaskFileList.addAll(taskFileList);
                mAdapter.notifyDataSetChanged();
                // The dialog is dismissed 2 seconds later on success and on failure alike.
                dismissProgressDelay();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                mRefreshHeaderView.stopRefresh();
                dismissProgressDelay();
            }
        });
        api.getFiles(mTaskHash);
    }

    /**
     * The Handler binds to the calling thread's Looper, and dismissLoading runs there after 2000
     * ms.
     */
    private void dismissProgressDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        }, 2000);
    }

    private void setTaskOption() {
        // For example, priorities [1, 0, 7] give idsLeft "0|2" and idsRight "1"; an empty file
        // list leaves both null, so no request is sent.
        String idsLeft = null;
        String idsRight = null;
        int n = 0;
        for (n = 0; n < mTaskFileList.size(); n++) {
            if (mTaskFileList.get(n).getPriority() > 0) {
                if (EmptyUtils.isEmpty(idsLeft)) {
                    idsLeft = String.valueOf(n);
                } else {
                    idsLeft = idsLeft + "|" + String.valueOf(n);
                }
            } else {
                if (EmptyUtils.isEmpty(idsRight)) {
                    idsRight = String.valueOf(n);
                } else {
                    idsRight = idsRight + "|" + String.valueOf(n);
                }
            }
        }
        QbtManageTaskAPI manageTaskAPI = new QbtManageTaskAPI(mLoginSession);
        manageTaskAPI.setOnListener(new QbtManageTaskAPI.OnManageListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag) {
                // The same listener serves both priority calls below, so each successful call
                // schedules its own toast and finish after 1 second.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.showToast(R.string.txt_save_success);
                        finish();
                    }
                }, 1000);

            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // Shows the server's message and closes the loading dialog 2 seconds later; the
                // screen stays open.
                ToastHelper.showToast(strMsg);
                dismissProgressDelay();
            }
        });
        // Files with priority above 0 are sent as priority 1, and the rest as priority 0 one
        // second later; each call is made only if it has files.
        if (!EmptyUtils.isEmpty(idsLeft)) {
            manageTaskAPI.priority(mTaskHash, idsLeft, 1);
        }
        if (EmptyUtils.isEmpty(idsRight)) {
            return;
        }
        // A local copy for the delayed Runnable to capture, since it can read only effectively
        // final locals.
        String finalIdsRight = idsRight;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                manageTaskAPI.priority(mTaskHash, finalIdsRight, 0);
            }
        }, 1000);

    }

}
