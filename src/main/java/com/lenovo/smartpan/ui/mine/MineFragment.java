/*
 * Drives the user's "mine" screen. It fills a title bar with avatar, name and storage usage, shows
 * a badge of active transfer tasks, and lists sectioned tool rows that open management activities.
 * onStart starts the network loads when MainActivity's current page index is 4 or isReload is set.
 * Loads that need a token re-post themselves through mHandler every 2000 ms while a token refresh
 * is pending. A background UIThread sends a message every 2000 ms to the handler field, which
 * recounts transfers into the badge; onPause stops that thread and onDestroy drops pending
 * retries.
 */
package com.lenovo.smartpan.ui.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Configs;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.db.dao.OneServerUserInfoDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.ToolListAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.OneOSSpaceAPI;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskListAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSHardDisk;
import com.lenovo.smartpan.model.oneos.bean.ToolBar;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.serverapi.OSUserInfoAPI;
import com.lenovo.smartpan.model.serverapi.OneServerListUsersAPI;
import com.lenovo.smartpan.model.serverapi.bean.OneServerUserDevice;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.ui.mine.about.AboutUsActivity;
import com.lenovo.smartpan.ui.mine.accountmanage.AccountManageActivity;
import com.lenovo.smartpan.ui.mine.appsetting.AppSettingActivity;
import com.lenovo.smartpan.ui.mine.devicemanage.DeviceManageActivity;
import com.lenovo.smartpan.ui.mine.feedback.HelpFeedbackActivity;
import com.lenovo.smartpan.ui.mine.membercenter.MyVipActivity;
import com.lenovo.smartpan.ui.mine.usermanage.UserManageActivity;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.BadgeView;
import com.lenovo.smartpan.widget.SectionDecoration;
import com.lenovo.smartpan.widget.SelectManageTypeView;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 我的Fragment
 *
 */
public class MineFragment extends Fragment {

    private static final String TAG = "MineFragment";

    // 标题字符串（用户管理，设备管理，应用设置，意见反馈，关于）
    private static final int
            MINE_USER_MANAGE = R.string.mine_user_manage,
            MINE_DEVICE_MANAGE = R.string.mine_device_manage,
            MINE_APP_SETTING = R.string.mine_app_setting,
            MINE_OPINIONS_FEEDBACK = R.string.mine_opinions_feedback,
            MINE_STORE_MANAGE = R.string.mine_store_manage,
            MINE_ABOUT = R.string.mine_about,
            MINE_MY_NEWS = R.string.mine_my_news,
            MINE_VIP_INFO = R.string.mine_vip_info;
    // 标题字符串数组
    private static final int[] TOOL_TITLE = new int[]{
            MINE_USER_MANAGE,
            MINE_DEVICE_MANAGE,
            MINE_APP_SETTING,
            MINE_OPINIONS_FEEDBACK,
            MINE_ABOUT,
    };

    // 标题图标数组
    private static final int[] TOOL_ICON = new int[]{
            R.drawable.mine_user_manage,
            R.drawable.mine_device_manage,
            R.drawable.mine_app_setting,
            R.drawable.mine_opinions_feedback,
            R.drawable.mine_about,
    };

    private TitleBackLayout mTitleBackLayout;
    private ToolListAdapter mAdapter;
    /**
     * Rows shared by the adapter and the section decoration; initData rebuilds it with one entry
     * per TOOL_TITLE index, so index 0 is the user-management row.
     */
    private ArrayList<ToolBar> mToolList = new ArrayList<>();
    private MainActivity mainActivity;
    private LoginSession mLoginSession;
    /**
     * Last user-count label built in getServerUserList, such as the count followed by the
     * txt_people text.
     */
    private String userNO = "";
    /**
     * When true, the next onStart reloads even if the current page index is not 4; onStart clears
     * it after reloading.
     */
    public boolean isReload = false;

    // 标题用户数量数组
    private String[] TOOL_USER_NO = new String[]{
            "", "", "", "", "",
    };

    // 标题用户类型数组
    private String[] TOOL_TYPE_TAG = new String[]{
            "C", "C", "C", "D", "D",
    };
    /**
     * A new popup is built on each upload-button click, and the item listener below dismisses it.
     */
    private SelectManageTypeView mSelectMangeTypeView;
    private BadgeView mTransferBadgeView;
    /**
     * Maps the popup row picked to an upload type, scan or new-folder action through
     * gotoUploadActivity.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView
            .OnItemClickListener() // 点击事件监听
    {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, int
                position, long id) {
            // The action runs first and the popup closes afterwards, so the popup must already
            // exist when an item is clicked.
            gotoUploadActivity(position);
            mSelectMangeTypeView.dismiss();
        }
    };

    private int uploadCount = 0;
    private int downloadCount = 0;
    /**
     * Set asynchronously by the task-list callbacks, so each badge refresh adds the count from an
     * earlier request.
     */
    private int otherTransformCount = 0;

    /**
     * Message code that UIThread sends and handler turns into a badge refresh.
     */
    private static final int MSG_REFRESH_UI = 10;
    /**
     * Polling thread; null when stopped, so startRefreshUIThread knows to build a new one.
     */
    private UIThread mThread = null;
    /**
     * Carries only the 2000 ms token retries, which keeps them apart from refresh messages so
     * onDestroy can clear them alone.
     */
    private final Handler mHandler = new Handler();

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    refreshTransferList();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_nav_mine, container, false);
        // Also fetched again in onStart, because the session can change while the fragment sits in
        // the back stack.
        mLoginSession = LoginManage.getInstance().getLoginSession();

        // The host must be a MainActivity; any other activity makes this cast throw a
        // ClassCastException.
        mainActivity = (MainActivity) getActivity();

        // initViews creates mTitleBackLayout and mAdapter, which initData, the request callbacks
        // and initTransViews all depend on, so this must run before onStart.
        initViews(view);
        initTransViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        // 当前页为“我的”或需要重新加载时刷新数据
        if (mainActivity.mCurPageIndex == 4 || isReload) {
            // Its callback writes into mToolList index 0 later on, after initData below has filled
            // the list again.
            getServerUserList();
            initData();
            getSataSpace();
            getUserInfo();
            // This is the only place the polling thread starts, so the badge stops updating after
            // onPause until a later onStart passes the check above.
            startRefreshUIThread();
            isReload = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getMmnetStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The thread is thrown away, not paused; the next qualifying onStart builds a fresh one.
        stopRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        // Cancels any token retries still waiting, so getUserInfo, initUserInfo and getSataSpace
        // don't run after destroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 初始化布局
     *
     * @param view 容器布局
     */
    private void initViews(View view) {
        initTitleLayout(view);
        RecyclerView recyclerView = mainActivity.$(view,
                R.id.recycler_view);   // 工具栏
        recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        recyclerView.addItemDecoration(new SectionDecoration(mainActivity,
                new SectionDecoration.DecorationCallback() {
                    @Override
                    public long getGroupId(int position) {
                        // A negative position has no row, and -1 tells the decoration there is no
                        // group.
                        if (position < 0) {
                            return -1;
                        }
                        // Rows sharing the upper-cased first letter of their type form one
                        // section. With the tags C, C, C, D, D, rows 0 to 2 make one section and
                        // rows 3 to 4 another. A type must not be empty, or charAt(0) throws.
                        return Character.toUpperCase(mToolList.get(position).getToolType().charAt(0));
                    }

                    @Override
                    public String getGroupFirstLine(int position) {
                        // The section header is that same first letter, upper-cased, so a type "c"
                        // would show as "C".
                        return mToolList.get(position).getToolType().substring(0,
                                1).toUpperCase();
                    }
                }));
        mAdapter = new ToolListAdapter(R.layout
                .item_tool_list, mToolList);
        recyclerView.setAdapter(mAdapter);
        // Taps arrive as child clicks, and the position indexes mToolList directly.
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                clickTool(position);
            }
        });
        // 版本号
        TextView debugVersionView= mainActivity.$(view, R.id.tv_debug_version, View.GONE);
    }

    /**
     * 初始化顶部布局
     */
    private void initTitleLayout(View view) {
        // 标题
        mTitleBackLayout = mainActivity.$(view, R.id.layout_title);
        mTitleBackLayout.setContentLayoutVisible(true);
        mTitleBackLayout.setLeftTextVisible(false);   // 左边文字
        mTitleBackLayout.setBackBtnVisible(false);   // 返回箭头
        mTitleBackLayout.setUploadBtnVisible(View.GONE);   // 上传按钮

        // 设置标题右侧图标
        mTitleBackLayout.setTurnIconVisible(View.VISIBLE);   // 切换图标
        mTitleBackLayout.setTransBtnVisible(View.VISIBLE);   // 传输列表图标
        mTitleBackLayout.setTransButtonRes(R.drawable.nav_right_switch);
        mTitleBackLayout.setVipIcon(R.drawable.mine_vip_info);  // VIP图标

        // 传输按钮点击进入传输界面
        mTitleBackLayout.addTransClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The transfer screen opens only when ClickUtils.isFastClick returns true.
                if (ClickUtils.isFastClick()) {
                    mainActivity.gotoTransActivity();
                }
            }
        });

        // 上传按钮，点击弹出上传类型选择框
        mTitleBackLayout.addUploadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickUtils.isFastClick()) {
                    // A new popup is made on each tap, so settings from an earlier popup don't
                    // carry over.
                    mSelectMangeTypeView = new SelectManageTypeView
                            (mainActivity, false);
                    mSelectMangeTypeView.setOnItemClickListener(mOnItemClickListener);
                    mSelectMangeTypeView.showPopupCenter(mTitleBackLayout);
                }
            }
        });

        // 设置标题布局监听事件，点击用户头像区域触发
        mTitleBackLayout.addLayoutListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goto account manage activity
                Intent intent = new Intent(mainActivity, AccountManageActivity.class);
                // Tapping the avatar/name area of the title opens account management.
                startActivity(intent);
            }
        });
    }

    /**
     * 获取并配置用户信息和用户头像
     */
    private void getUserInfo() {
        // While the token needs refreshing, this retries every 2000 ms with no limit on attempts
        // until the screen is destroyed. The request goes out only once isNeedRefreshToken()
        // returns false.
        if (mainActivity.isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getUserInfo();
                }
            }, 2000);
            return;
        }

        // Runs only after the token check above, so the session token it uses is current.
        OSUserInfoAPI osUserInfoAPI = new OSUserInfoAPI(mLoginSession.getSession());
        osUserInfoAPI.setListener(new OSUserInfoAPI.OnUserInfoListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, String uid, String photo_url, String email) {
                // Caches the returned avatar URL and uses the uid as nickname, saving the record
                // through the DAO before initUserInfo reads it back.
                OneServerUserInfo serverUserInfo = LoginManage.getInstance().getOneServerUserInfo();
                if (serverUserInfo != null) {
                    serverUserInfo.setAvatar(photo_url);
                    serverUserInfo.setNickname(uid);
                    OneServerUserInfoDao.update(serverUserInfo);
                }
                initUserInfo();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // On failure the title bar is still drawn from whatever user info is already
                // cached.
                initUserInfo();
            }
        });
        osUserInfoAPI.getInfo();
    }

    private void initUserInfo() {
        // Waits out a token refresh in the same way as getUserInfo, retrying every 2000 ms.
        if (mainActivity.isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initUserInfo();
                }
            }, 2000);
            return;
        }
        // With no cached user info the title bar keeps its current avatar and name.
        OneServerUserInfo info = LoginManage.getInstance().getOneServerUserInfo();
        if (info != null) {
            String photoURL = info.getAvatar();

            // The callback can arrive after the activity has gone, and then the views must not be
            // touched.
            if (mainActivity.isDestroyed()) {
                return;
            }
            // 显示用户头像和昵称
            if (!EmptyUtils.isEmpty(photoURL)) {
                // A non-empty avatar path is turned into a full URL by Utils.getPhotoUrl before it
                // is loaded.
                mTitleBackLayout.setUserPhoto(Utils.getPhotoUrl(photoURL));
            } else {
                mTitleBackLayout.setUserPhoto(true, R.drawable.mine_head_default); // 设置默认头像
            }

            String nickname = info.getNickname();
            String uid = info.getUid();
            // Falls back to the uid when the nickname is empty, for example on the failure path
            // before any nickname was saved.
            if (!EmptyUtils.isEmpty(nickname)) {
                mTitleBackLayout.setNameTvRes(nickname);   // 设置昵称
            } else {
                mTitleBackLayout.setNameTvRes(uid);  // 无昵称时显示用户ID
            }
        }
    }

    /**
     * Synchronized on the fragment, the same lock refreshTransferList holds, so the two never run
     * at the same time.
     */
    private synchronized void initData() { // 同步执行
        // Clearing first keeps repeated onStart reloads from appending duplicate rows.
        mToolList.clear();

        int[] title_titles = TOOL_TITLE;
        int[] title_icons = TOOL_ICON;
        String[] title_userNO = TOOL_USER_NO;
        String[] title_typeTag = TOOL_TYPE_TAG;

        // The four arrays are parallel, and each has five entries. TOOL_USER_NO[0] keeps the last
        // fetched user count, so a rebuild keeps that label.
        for (int i = 0; i < title_titles.length; i++) {
            ToolBar toolBar = new ToolBar();
            toolBar.setToolIcon(title_icons[i]);
            toolBar.setToolTitle(title_titles[i]);
            toolBar.setToolUserNO(title_userNO[i]);
            toolBar.setToolType(title_typeTag[i]);
            mToolList.add(toolBar);
        }

        // The decoration reads mToolList too, so a full redraw regroups the sections.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 点击item事件
     *
     * @param position 位置
     */
    private void clickTool(int position) {
        // Titles are string resource ids, so a row is chosen by comparing ids; a title that
        // matches no branch does nothing.
        int title = mToolList.get(position).getToolTitle(); // 获取点击字符串值

        /** 进入我的VIP会员 */
        if (title == MINE_VIP_INFO) {
            LogUtils.p(LogLevel.DEBUG, TAG, "clickTool: go to my vip activity");
            Intent intent = new Intent(getActivity(), MyVipActivity.class);
            startActivity(intent);
        } else if (title == MINE_USER_MANAGE) // user management
        {
            LogUtils.p(LogLevel.DEBUG, TAG, "clickTool: go to users manage activity");
            Intent intent = new Intent(getActivity(), UserManageActivity.class);
            startActivity(intent);
        } else if (title == MINE_DEVICE_MANAGE) // device management
        {
            LogUtils.p(LogLevel.DEBUG, TAG, "clickTool: go to device manage activity");
            Intent intent = new Intent(getActivity(), DeviceManageActivity.class);
            startActivity(intent);
        } else if (title == MINE_APP_SETTING) // app setting
        {
            LogUtils.p(LogLevel.DEBUG, TAG, "clickTool: go to app setting activity");
            Intent intent = new Intent(getActivity(), AppSettingActivity.class);
            startActivity(intent);
        } else if (title == MINE_OPINIONS_FEEDBACK) // opinions feedback
        {
            LogUtils.p(LogLevel.DEBUG, TAG, "clickTool: go to help and feedback activity");
            Intent intent = new Intent(getActivity(), HelpFeedbackActivity.class);
            startActivity(intent);
        } else if (title == MINE_ABOUT) // about
        {
            LogUtils.p(LogLevel.DEBUG, TAG, "clickTool: go to about us activity");
            Intent intent = new Intent(getActivity(), AboutUsActivity.class);
            startActivity(intent);
        }

    }

    /**
     * 获取设备存储空间使用情况
     */
    private void getSataSpace() {
        // Retries every 2000 ms until MainActivity no longer needs a token refresh.
        if (mainActivity.isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSataSpace();
                }
            }, 2000);
            return;
        }
        OneOSSpaceAPI api = new OneOSSpaceAPI(mLoginSession);
        api.setOnSpaceListener(new OneOSSpaceAPI.OnSpaceListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, boolean isSuccess, OneOSHardDisk hd1, OneOSHardDisk
                    hd2) {
                // Capacity is the sum of both disks.
                long total = hd1.getTotal() + hd2.getTotal();
                // Despite its name, this holds the used bytes of both disks, and it is shown on
                // the left of the label.
                long free = hd1.getUsed() + hd2.getUsed();

                String sizeTxt = Utils.formatSize(total);

                int progressNum = 0;
                // A total of 0 shows the error text and leaves the progress at 0.
                if (total == 0) {
                    String errorTxt = mainActivity.getString(R.string.tip_get_error);
                    mTitleBackLayout.setSpaceTvRes(errorTxt);
                } else {
                    // Integer percentage of used space. Used 250 of 1000 gives 25. Used 5 of 1000
                    // gives 0, which the floor below raises to 1.
                    progressNum = (int) (free * 100 / total);
                    if (progressNum < 1) {
                        progressNum = 1;
                    }
                    String freeSizeTxt = Utils.formatSize(free);
                    mTitleBackLayout.setSpaceTvRes(freeSizeTxt + " / " + sizeTxt);
                }
                // Reached by both branches, so the error case resets the bar to 0.
                mTitleBackLayout.setProgress(progressNum);
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {

            }
        });
        api.query(true);
    }

    /**
     * 获取服务器用户列表
     */
    private void getServerUserList() {

        // onStart normally sets the session already; this covers a call made before that.
        if (mLoginSession == null) {
            mLoginSession = LoginManage.getInstance().getLoginSession();
        }

        OneServerUserInfo serverUserInfo = LoginManage.getInstance().getOneServerUserInfo();
        // Without server user info there is no access token, so the row keeps its earlier count
        // label.
        if (serverUserInfo == null) {
            return;
        }

        String accessToken = serverUserInfo.getAccessToken();
        String sn = mLoginSession.getDeviceInfo().getSn();

        OneServerListUsersAPI api = new OneServerListUsersAPI(accessToken, sn);
        api.setOnListUserListener(new OneServerListUsersAPI.OnListUserListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, ArrayList<OneServerUserDevice> users, JSONArray
                    jsonArray) {
                // A list of 3 users gives "3" plus the txt_people string; a null list gives the
                // txt_no_user text.
                if (users != null) {
                    int userSize = users.size();
                    userNO = String.valueOf(userSize) + mainActivity.getString(R.string.txt_people);
                    // Stored back into TOOL_USER_NO so the next initData rebuild shows the same
                    // label.
                    TOOL_USER_NO[0] = userNO;
                } else {
                    userNO = mainActivity.getString(R.string.txt_no_user);
                    TOOL_USER_NO[0] = userNO;
                }
                // Row 0 is the user-management row, because TOOL_TITLE begins with
                // MINE_USER_MANAGE.
                mToolList.get(0).setToolUserNO(userNO);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
            }
        });
        api.list();
    }

    /**
     * 进入上传窗口
     *
     * @param position
     */
    private void gotoUploadActivity(int position) {
        // Rows 0 to 4 pick a file type for upload, 5 opens scanning and 6 makes a folder. Any
        // other position falls through to PRIVATE.
        LocalFileType selectType = LocalFileType.PRIVATE;
        if (position == 0)//上传照片
        {
            selectType = LocalFileType.PICTURE;
        } else if (position == 1)//上传视频
        {
            selectType = LocalFileType.VIDEO;
        } else if (position == 2)//上传文档
        {
            selectType = LocalFileType.DOC;
        } else if (position == 3)//上传音乐
        {
            selectType = LocalFileType.AUDIO;
        } else if (position == 4)//上传文件
        {
            selectType = LocalFileType.PRIVATE;
        }
        // 扫码上传文件
        else if (position == 5) {
            // Scanning and folder creation return early, so no upload screen opens for them.
            mainActivity.gotoQrActivity();
            return;
        }
        // 新建文件夹
        else if (position == 6) {
            showNewFolder();
            return;
        }

        // Uploads always target the root path "/".
        mainActivity.gotoUploadActivity(selectType, "/");
    }

    /**
     * 新建文件夹
     */
    private void showNewFolder() {
        // Reads the current session at click time, not the cached mLoginSession.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSFileManage manage = new OneOSFileManage(mainActivity, loginSession,
                mTitleBackLayout, new OneOSFileManage.OnManageCallback() {
            @Override
            public void onComplete(boolean isSucc, String message) {
            }
        });
        // Creates a folder under the root "/"; the callback above ignores the result.
        manage.manage(FileManageAction.MKDIR, "/", true);
    }

    /**
     * 初始化传输按钮及其任务数量徽章
     *
     * @param view
     */
    private void initTransViews(View view) {
        // The badge attaches to the title bar's transfer icon and starts hidden with "0" until
        // refreshTransferList finds tasks.
        ImageView rightImv = mainActivity.$(view, R.id.ibtn_title_trans);   // 传输标志
        mTransferBadgeView = new BadgeView(getActivity());
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);  // 设置传输徽章(红色区域）位置，可以改变红色的区域位置
        mTransferBadgeView.setTargetView(rightImv); // 设置到传输按钮上
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    /**
     * 启动刷新界面线程
     */
    private void startRefreshUIThread() {
        // Keeps at most one polling thread, and builds a new one only when none exists or the old
        // one has finished.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * 暂停刷新界面线程
     */
    private void pauseRefreshUIThread() {
        if (mThread != null) {
            // Only sets a flag; the thread blocks at the start of its next loop pass.
            mThread.pauseThread();
        }
    }

    /**
     * 恢复刷新界面线程
     */
    private void resumeRefreshUIThread() {
        if (mThread != null) {
            // Clears the pause flag and wakes a thread that is blocked in wait.
            mThread.resumeThread();
        }
    }

    /**
     * 停止刷新界面线程
     */
    private void stopRefreshUIThread() {
        if (mThread != null) {
            // Setting the flag and interrupting ends the loop. Nulling the field lets
            // startRefreshUIThread create a new thread.
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Sends MSG_REFRESH_UI to handler about every 2000 ms until stopThread is called, and blocks
     * while paused.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void run() {
            while (!stop) {
                // wait must hold this thread's monitor, the same one resumeThread takes before
                // notify.
                if (pause) {
                    try {
                        synchronized (this) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    // The refresh touches views, so it is handed to handler's thread and not run
                    // here.
                    handler.sendMessage(msg);

                    // An interrupt from stopThread ends the sleep early; the catch below swallows
                    // it, and the loop then sees stop and exits.
                    Thread.sleep(2000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                pause = false;
                // Wakes the run loop if it is blocked in wait after a pause.
                notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            stop = true;
            // The interrupt breaks a sleep or wait at once, so the thread can exit without waiting
            // out the 2000 ms.
            interrupt();
        }
    }

    /**
     * 刷新传输任务数量徽章
     */
    private synchronized void refreshTransferList() {
        // No service, or no upload list yet, means the badge is left as it is.
        OneSpaceService oneSpaceService = MyApplication.getService();
        if (oneSpaceService == null) {
            return;
        }

        if (oneSpaceService.getUploadList() == null) {
            return;
        }

        // The remote count comes back asynchronously, so the total below uses otherTransformCount
        // from an earlier request.
        if (Configs.TASK_COUNT_ENABLE) {
            getOtherTaskList();
        }

        downloadCount = oneSpaceService.getDownloadList().size();
        uploadCount = oneSpaceService.getUploadList().size();

        // Sums local downloads, local uploads and the remote task count.
        int total = uploadCount + downloadCount + otherTransformCount;
        if (total > 0) {
            // A total of 120 shows "99+"; a total of 7 shows "7". A total of 0 hides the badge.
            if (total > 99) {
                mTransferBadgeView.setText("99+");
            } else {
                mTransferBadgeView.setText(String.valueOf(total));
            }
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    private void getMmnetStatus() {
        LoginSession temSession = mLoginSession;
    }

    /**
     * 获取其他传输任务数量
     */
    private void getOtherTaskList() {
        // Without a session the remote count keeps its last value.
        if (mLoginSession == null) {
            return;
        }

        OneOSTaskListAPI taskListAPI = new OneOSTaskListAPI(mLoginSession);
        taskListAPI.setOnTaskLisListener(new OneOSTaskListAPI.OnTaskLisListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, int allCount, List<OtherTransferElement> list) {
                // The total count reported by the device is used, not the size of the returned
                // list.
                otherTransformCount = allCount;
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // A failed request counts as zero remote tasks.
                otherTransformCount = 0;
            }
        });
        taskListAPI.getCount(2);
    }
}
