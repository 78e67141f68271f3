/*
 * Lets the user pick other users of the same device and share a set of files with them. The file
 * list comes from the "files" intent extra or from a sticky EventFileMsg, and whichever arrives
 * last replaces mFileList. getServerUserList asks the server for the device's users, using the
 * access token and the device serial. It leaves out the signed-in user and refills mUserList,
 * which is the same list the grid adapter shows. Tapping an item toggles it in mSelectedList, and
 * the confirm button calls share, which sends one request holding every file path and every
 * selected uid.
 */
package com.lenovo.smartpan.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.UserGridListAdapter;
import com.lenovo.smartpan.model.eventbus.EventFileMsg;
import com.lenovo.smartpan.model.oneos.api.file.OneOSAddSharedFilesAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.serverapi.OneServerListUsersAPI;
import com.lenovo.smartpan.model.serverapi.bean.OneServerUserDevice;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * 功能描述:选择需要分享文件的用户 列表
 */

public class UserSelectActivity extends BaseActivity {
    private static final String TAG = "UserSelectActivity";

    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    private NormalHeaderView mRefreshHeaderView;
    private UserGridListAdapter mAdapter;

    /**
     * Same instance handed to the adapter, so reloads clear and refill it in place rather than
     * reassigning it.
     */
    private ArrayList<OneServerUserDevice> mUserList = new ArrayList<>();
    /**
     * Users toggled on in the grid; emptied on every successful reload.
     */
    private ArrayList<OneServerUserDevice> mSelectedList = new ArrayList<>();
    /**
     * Overwritten wholesale, never merged, by the intent extra or by a sticky EventFileMsg.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();

    private LoginSession mLoginSession;
    /**
     * Carries the token-wait retries of getServerUserList; onDestroy drops anything still queued
     * on it.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_select);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        // EventBus hands an already-posted sticky event to a main-thread subscriber during
        // register, so Event can set mFileList before initViews runs.
        EventBus.getDefault().register(this);
        initViews();
        getServerUserList();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void Event(EventFileMsg fileMsg) {
        mFileList = fileMsg.getOneOSFileList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending retry runnables so getServerUserList is not called again after the
        // screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this)) {
            // Clears every sticky event on the default bus, not only EventFileMsg, so a later
            // screen does not receive this file list again.
            EventBus.getDefault().removeAllStickyEvents();
            EventBus.getDefault().unregister(this);
        }
    }

    private void initViews() {
        Intent mIntent = getIntent();
        if (null == mIntent) {
            finish();
        }
        // Runs after register, so this extra replaces any file list a sticky event already
        // delivered; getSerializableExtra returns null if "files" is absent.
        mFileList = (ArrayList<OneOSFile>) mIntent.getSerializableExtra("files");

        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setTitle(R.string.share_select_user);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setRightTxtVisible(View.VISIBLE);
        titleBackLayout.setRightTxt(R.string.confirm);
        titleBackLayout.addRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EmptyUtils.isEmpty(mSelectedList)) {
                    ToastHelper.showToast(R.string.please_select_share_user);
                } else {
                    share();
                }
            }
        });

        mRecyclerView = $(R.id.recycler_view);
        // Two users per row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        mAdapter = new UserGridListAdapter(R.layout.item_gridview_user, mUserList);
        mRecyclerView.setAdapter(mAdapter);

        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyContent(R.string.empty_user_number);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(final BaseHeaderView baseHeaderView) {
                // Waits 300 ms after the pull gesture before reloading the list.
                baseHeaderView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getServerUserList();
                    }
                }, 300);
            }
        });
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The selected state lives in mSelectedList, which adds or removes the same user
                // object on each toggle, and the item view is updated to match.
                if (view.getId() == R.id.layout_nav) {
                    RelativeLayout layout_nav = view.findViewById(R.id.layout_nav);
                    // The position indexes mUserList directly because it is the adapter's data
                    // list.
                    OneServerUserDevice userDevice = mUserList.get(position);
                    if (mSelectedList.contains(userDevice)) {
                        layout_nav.setSelected(false);
                        mSelectedList.remove(userDevice);
                    } else {
                        layout_nav.setSelected(true);
                        mSelectedList.add(userDevice);
                    }
                }
            }
        });
    }

    /**
     * Builds one request from the path of each file and the uid of each selected user; with no
     * files it shows a hint and closes without sending.
     */
    private void share() {
        ArrayList<String> filesPath = new ArrayList<>();
        Log.d(TAG, "share: file List is " + mFileList.toString());
        for (OneOSFile oneOSFile : mFileList) {
            filesPath.add(oneOSFile.getPath());
        }
        ArrayList<String> userUids = new ArrayList<>();
        for (OneServerUserDevice oneServerUserDevice : mSelectedList) {
            userUids.add(oneServerUserDevice.getUid());
        }
        if (EmptyUtils.isEmpty(mFileList)) {
            ToastHelper.showToast(getString(R.string.tip_select_share_file));
            finish();
        } else {
            String title;
            // The title is a single file's name, or the first name in curly quotes followed by the
            // format string filled with the count; for three files named a.txt first, that is
            // “a.txt” plus the text made from 3.
            if (mFileList.size() == 1) {
                title = mFileList.get(0).getName();
            } else {
                title = "“" + mFileList.get(0).getName() + "”" + String.format(getString(R.string.fmt_more_file_name), mFileList.size());
            }
            OneOSAddSharedFilesAPI api = new OneOSAddSharedFilesAPI(mLoginSession);
            api.setListener(new OneOSAddSharedFilesAPI.OnAddSharedFilesListener() {
                @Override
                public void onStart(String url) {

                }

                @Override
                public void onSuccess(String url) {
                    dismissLoading();
                    ToastHelper.showToast(R.string.share_file_success);
                    finish();
                }

                @Override
                public void onFailure(String url, int errorNo, String strMsg) {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                }
            });
            // The timestamp is in whole seconds, because milliseconds are divided by 1000.
            api.add(filesPath, userUids, System.currentTimeMillis() / 1000, title);
        }
    }

    private void getServerUserList() {
        // While the token needs refreshing this keeps retrying every 2 seconds, with no limit,
        // until it no longer does or the screen is destroyed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getServerUserList();
                }
            }, 2 * 1000);
        } else {
            // Re-reads the session in case none was available when onCreate ran.
            if (null == mLoginSession) {
                mLoginSession = LoginManage.getInstance().getLoginSession();
            }
            final OneServerUserInfo oneServerUserInfo = LoginManage.getInstance().getOneServerUserInfo();
            // With no server user info, the refresh spinner stops and the current list stays as it
            // is.
            if (oneServerUserInfo == null) {
                mRefreshHeaderView.stopRefresh();
                return;
            }
            String access_token = oneServerUserInfo.getAccessToken();
            String sn = mLoginSession.getDeviceInfo().getSn();
            OneServerListUsersAPI listUsersAPI = new OneServerListUsersAPI(access_token, sn);
            listUsersAPI.setOnListUserListener(new OneServerListUsersAPI.OnListUserListener() {
                @Override
                public void onStart(String url) {

                }

                @Override
                public void onSuccess(String url, ArrayList<OneServerUserDevice> list, JSONArray datas) {
                    mRefreshHeaderView.stopRefresh();
                    mUserList.clear();
                    // Selections are dropped because the displayed entries are replaced by the new
                    // response.
                    mSelectedList.clear();
                    for (OneServerUserDevice oneServerUserDevice : list) {
                        // Leaves out the signed-in user by a case-insensitive uid comparison.
                        if (!oneServerUserInfo.getUid().equalsIgnoreCase(oneServerUserDevice.getUid())) {
                            mUserList.add(oneServerUserDevice);
                        }
                    }
                    // Shows the empty placeholder only when no other user remains after filtering.
                    if (EmptyUtils.isEmpty(mUserList)) {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyLayout.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(String url, int errorNo, String strMsg) {
                    mRefreshHeaderView.stopRefresh();
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
                }
            });
            listUsersAPI.list();
        }
    }
}
