/*
 * Lists the users bound to the current device and lets an administrator invite users or change the
 * user limit. Each onResume sends two separate requests. The user-list request fills mUserList,
 * sorts it and updates the current-count label. The device-info request stores maxUserCount and
 * decides whether the limit-change link is shown. Both counts are later passed to the payment
 * screen, so they stay at their default of 0 until the responses arrive. Pull-to-refresh and
 * load-more both re-run the list request after a short delay, and the first 401 triggers one token
 * refresh followed by one retry.
 */
package com.lenovo.smartpan.ui.mine.usermanage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnSTInfoListener;
import com.lenovo.lsf.lenovoid.STInfo;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.UserAdapter;
import com.lenovo.smartpan.model.comp.OneUserComparator;
import com.lenovo.smartpan.model.serverapi.OneServerDeviceInfoAPI;
import com.lenovo.smartpan.model.serverapi.OneServerInviteGenCodeAPI;
import com.lenovo.smartpan.model.serverapi.OneServerListUsersAPI;
import com.lenovo.smartpan.model.serverapi.bean.OneServerUserDevice;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

/**
 * Descsription: 用户管理页面
 */
public class UserManageActivity extends BaseActivity {
    private static final String TAG = UserManageActivity.class.getSimpleName();
    private LoginSession mLoginSession;
    private TextView mChangeLimmitTv, mLimitUsersTv, mCurrentUsersTv;
    /**
     * Read once in onCreate and used only for the add-user row's visibility; the admin checks
     * elsewhere call mLoginSession.isAdmin() again.
     */
    private boolean isAdmin = false;
    private UserAdapter mAdapter;
    /**
     * Changed in place with clear, addAll and sort, followed by notifyDataSetChanged; item clicks
     * index into this list by adapter position.
     */
    private ArrayList<OneServerUserDevice> mUserList = new ArrayList<>();
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    /**
     * Allows one automatic token refresh and retry per activity instance after a 401; once it is
     * false, later 401s fall through to the error toast.
     */
    private boolean isFirst = true;

    /**
     * Set by the device-info callback and passed to the payment screen together with
     * currentUserCount.
     */
    private int maxUserCount;
    private int currentUserCount;
    /**
     * Created with the constructing thread's looper and used for the delayed list retries;
     * onDestroy removes all its pending callbacks, so no retry runs after the screen is gone.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_user_list);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession != null) {
            // With no session, isAdmin keeps its false default, which hides the add-user row.
            isAdmin = mLoginSession.isAdmin();
        }
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up users added or removed on screens launched from here.
        getServerUserList();
        getDeviceInfo();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation moves in the opposite direction: the incoming screen slides in from
        // the left and this one leaves to the right.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        initAdapter();
        mRefreshHeaderView = ((NormalHeaderView) $(R.id.pull_refresh_header));
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView baseHeaderView) {
                // The 300 ms delay lets the refresh animation show before the request starts;
                // stopRefresh is called from the list callbacks.
                baseHeaderView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getServerUserList();
                    }
                }, 300);
            }
        });
        mRefreshFooterView = ((NormalFooterView) $(R.id.pull_load_more_footer));
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView baseFooterView) {
                // There is no paging: load-more reloads the whole list, shows the all-loaded toast
                // and stops the footer right away instead of waiting for the response.
                baseFooterView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getServerUserList();
                        ToastHelper.showToast(R.string.all_loaded);
                        mRefreshFooterView.stopLoad();
                    }
                }, 300);
            }
        });
        TitleBackLayout layout = $(R.id.layout_title);
        layout.setLeftTextVisible(false);
        layout.setTitle(R.string.mine_user_manage);
        layout.setOnClickBack(this);


        //添加用户按钮，只有管理员才能看到
        RelativeLayout relAddUser = $(R.id.layout_add_user, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInviteCode();
            }
        });
        if (isAdmin) {
            relAddUser.setVisibility(View.VISIBLE);
        } else {
            relAddUser.setVisibility(View.GONE);
        }

        //当前用户个数
        mCurrentUsersTv = ((TextView) $(R.id.tv_current_number));
        //用户权限个数
        mLimitUsersTv = ((TextView) $(R.id.tv_limit_number));
        //用户上限变更，获取联想账号 ST 后跳转到支付页面
        mChangeLimmitTv = ((TextView) $(R.id.tv_change_user_limit, View.GONE));
        mChangeLimmitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStASyncNoCacheInfo();
            }
        });
    }


    private void initAdapter() {
        //当前登录用户信息
        OneServerUserInfo mUserInfo = LoginManage.getInstance().getOneServerUserInfo();
        // The adapter gets the logged-in uid; the same mUserInfo is captured by the click listener
        // below for the permission check.
        mAdapter = new UserAdapter(this, mUserList, mUserInfo.getUid());
        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                OneServerUserDevice device = mUserList.get(position);
                String cUserAccount = device.getUserInfo().getNickname();
                String cUserNickName = device.getUserInfo().getUsername();
                String deviceUid = device.getUid();
                // The display name falls back in order: nickname, then username, then the device
                // uid. For example, an empty nickname with username "abc" gives "abc", and both
                // empty give the uid.
                if (EmptyUtils.isEmpty(cUserAccount)) {
                    if (!EmptyUtils.isEmpty(cUserNickName)) {
                        cUserAccount = cUserNickName;
                    } else {
                        cUserAccount = deviceUid;
                    }
                }

                String loginUid = mUserInfo.getUid();
                String clickUid = device.getUid();
                // The 1000L factor makes the multiplication a long, so a large login value cannot
                // overflow int before it is formatted.
                String lastTime = FileUtils.formatTime(device.getUserInfo().getLoginAt() * 1000L, "yyyy-MM-dd HH:mm:ss");
                Intent intent = new Intent(UserManageActivity.this, UserInfoActivity.class);
                intent.putExtra("cUserAccount", cUserAccount);
                // The extra named cUserName carries the clicked uid.
                intent.putExtra("cUserName", clickUid);
                intent.putExtra("cUserLoginTime", lastTime);
                // Anyone may open their own entry; opening another user's entry needs an admin
                // session, otherwise a dialog explains the restriction.
                if (device.getUid().equals(loginUid) || mLoginSession.isAdmin()) {
                    startActivity(intent);
                } else {
                    showAdminDialog();
                }
            }
        });
    }

    /**
     * 获取当前用户列表
     */
    private void getServerUserList() {
        // While the token is being refreshed, the request is deferred and re-checked every 2 s.
        // There is no retry cap here, so this keeps polling until isNeedRefreshToken() turns
        // false or the screen is destroyed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getServerUserList();
                }
            }, 2000);
            return;
        }
        // Re-reads the session in case none existed when onCreate ran.
        if (mLoginSession == null) {
            mLoginSession = LoginManage.getInstance().getLoginSession();
        }
        OneServerUserInfo serverUserInfo = LoginManage.getInstance().getOneServerUserInfo();
        if (serverUserInfo == null) {
            //如果不是一个登录的服务端对象，直接返回
            return;
        }
        String accessToken = serverUserInfo.getAccessToken();
        // The serial number picks the device whose users are listed; the request authenticates
        // with the server user's access token.
        String sn = mLoginSession.getDeviceInfo().getSn();
        OneServerListUsersAPI api = new OneServerListUsersAPI(accessToken, sn);
        api.setOnListUserListener(new OneServerListUsersAPI.OnListUserListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, ArrayList<OneServerUserDevice> userList, JSONArray userArr) {
                // Both refresh widgets are stopped whichever gesture started the request, on
                // success and on failure.
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                // Clearing first means an empty or null result leaves an empty list rather than
                // stale users; sorting happens only when there is something to sort.
                mUserList.clear();
                if (!EmptyUtils.isEmpty(userList)) {
                    mUserList.addAll(userList);
                    Collections.sort(mUserList, new OneUserComparator());
                }
                mAdapter.notifyDataSetChanged();
                // Kept for the payment screen; the label shows the same size.
                currentUserCount = mUserList.size();
                mCurrentUsersTv.setText(String.format(getString(R.string.format_user_number_current), mUserList.size()));
            }

            @Override
            public void onFailure(String tag, int statusCode, String msg) {
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                String errMsg = HttpErrorNo.getServerMsg(statusCode, msg);

                // On the first 401, refresh the token and retry after 1.5 s; the retry goes back
                // through the isNeedRefreshToken check at the top. Any other status, or a second
                // 401, dismisses loading and shows the server message.
                if (isFirst && statusCode == 401) {
                    TokenManage.getInstance().refreshToken();
                    isFirst = false;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception from the delayed retry is printed here instead of
                            // reaching the handler's looper.
                            try {
                                getServerUserList();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1500);
                } else {
                    dismissLoading();
                    ToastHelper.showToast(errMsg);
                }
            }
        });
        api.list();
    }


    private void getDeviceInfo() {
        // This request authenticates with the session value, not with the server user's access
        // token used for the list.
        OneServerDeviceInfoAPI api = new OneServerDeviceInfoAPI(mLoginSession.getSession());
        api.setOnListDeviceListener(new OneServerDeviceInfoAPI.OnDeviceInfoListener() {
            @Override
            public void onStart(String s) {

            }

            @Override
            public void onSuccess(String tag, String deviceGroup, String modelName, String nickName,
                                  String strDate, final int maxUsers) {
                maxUserCount = maxUsers;
                // Limit changes are offered only to admins and only below 20 users. For example,
                // maxUsers 10 for an admin shows the link, while 20, or any non-admin, hides it.
                if (maxUsers < 20 && mLoginSession.isAdmin()) {
                    mChangeLimmitTv.setVisibility(View.VISIBLE);
                } else {
                    mChangeLimmitTv.setVisibility(View.GONE);
                }
                mLimitUsersTv.setText(String.format(getString(R.string.format_user_number_limit), maxUsers));
            }

            // Failures are ignored: the limit label and maxUserCount keep their previous values
            // and the link stays as it was.
            @Override
            public void onFailure(String tag, int statusCode, String msg) {

            }
        });
        api.getInfo(mLoginSession.getDeviceInfo().getSn());
    }


    /**
     * 普通用户点击其他用户时提示需要管理员权限
     */
    private void showAdminDialog() {
        // One-button notice; the button only dismisses the dialog.
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.please_login_lenovo_with_admin)
                .neutral(R.string.confirm).onNeutral(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 通过设备sn获取邀请码,请求成功后携带邀请码跳转到添加用户界面
     */
    private void getInviteCode() {
        String accessToken = mLoginSession.getSession();
        // The serial number is read from a session fetched again from LoginManage, while the
        // access token comes from mLoginSession.
        final String sn = LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn();
        OneServerInviteGenCodeAPI api = new OneServerInviteGenCodeAPI(accessToken, sn, "");
        api.setGenCodeListener(new OneServerInviteGenCodeAPI.OnGenCodeListener() {
            @Override
            public void onStart(String s) {
                // Loading stays visible until the success or failure callback dismisses it.
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String s, String o) {
                // The generated code o is handed to AddUserActivity under the "code" extra.
                Intent intent = new Intent(UserManageActivity.this, AddUserActivity.class);
                intent.putExtra("code", o);
                startActivity(intent);
                dismissLoading();
            }

            @Override
            public void onFailure(String s, int i, String s1) {
                String errMsg = HttpErrorNo.getServerMsg(i, s1);
                dismissLoading();
                ToastHelper.showToast(errMsg);
            }
        });
        api.genCode();
    }


    private void getStASyncNoCacheInfo() {
        // Requests a fresh service ticket asynchronously for the app's package name. On success
        // the ticket is resolved to a user id, and the payment screen opens only when both are
        // non-null, carrying them together with the current and maximum user counts.
        LenovoIDApi.getStDataInfoEx(this, "com.lenovo.smartpan", new OnSTInfoListener() {
            @Override
            public void onFinished(STInfo stInfo) {
                if (stInfo.isStinfo()) {
                    Log.d(TAG, "getStASyncNoCacheInfo === success");
                    String token = stInfo.getSt();
                    String lenovoId = LenovoIDApi.getUserId(UserManageActivity.this, token, "com.lenovo.smartpan").getUserId();
                    if (token != null && lenovoId != null) {
                        Intent intent = new Intent(UserManageActivity.this, UserPayActivity.class);
                        intent.putExtra("lenovoToken", token);
                        intent.putExtra("lenovoId", lenovoId);
                        intent.putExtra("currentUserCount", currentUserCount);
                        intent.putExtra("maxUserCount", maxUserCount);
                        startActivity(intent);
                    }
                } else {
                    // On failure the user sees a try-later toast and the ticket error code is
                    // logged.
                    ToastHelper.showToast("请稍后再试");
                    Log.d(TAG, "getStASyncNoCacheInfo ==== error code is " + stInfo.getErrorCode());
                }
            }
        }, null);
    }
}
