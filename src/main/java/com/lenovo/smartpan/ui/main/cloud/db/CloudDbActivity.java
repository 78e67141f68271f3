/*
 * Shows one cloud file type across three pages held in a frame layout: a day timeline, a year
 * timeline and a preferred-directory page. The type is read from the launching intent's "type"
 * extra before the title bar and pages are built. Two tabs switch pages, while the title bar opens
 * an upload picker, the transfer screen or a settings screen. While the activity is resumed, a
 * background thread posts a refresh message every two seconds, and the main-thread handler redraws
 * a badge with the combined upload and download count from the service. Touch events are first
 * offered to every registered fragment listener.
 */
package com.lenovo.smartpan.ui.main.cloud.db;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.OneOSFileManage.OnManageCallback;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.trans.TransActivity;
import com.lenovo.smartpan.widget.BadgeView;
import com.lenovo.smartpan.widget.SelectManageTypeView;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.popmenu.DropPopMenu;
import com.lenovo.smartpan.widget.popmenu.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class CloudDbActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = CloudDbActivity.class.getSimpleName();
    private FragmentManager fragmentManager;
    private Fragment mCurNavFragment;
    private BadgeView mTransferBadgeView;
    private TextView mTimeTv;
    public TitleBackLayout mTitleLayout;
    /**
     * Target directory for uploads and new folders; nothing in this class reassigns it, so it
     * stays at the root.
     */
    private String curPath = "/";
    private TextView mPrefreTv;
    private TextView mTimeLine;
    private TextView mPrefreLine;
    /**
     * Index 0 is the day page, 1 the year page and 2 the preferred-directory page; mCurPageIndex
     * and the casts in the listeners rely on this order.
     */
    private List<Fragment> mFragmentList = new ArrayList<>();
    private int mCurPageIndex = 0;
    /**
     * Remembers the page before the last switch, so tapping the time tab from page 2 returns to
     * the year page when that was the previous one.
     */
    private int mLastPageIndex = 0;
    private SelectManageTypeView mSelectMangeTypeView;
    /**
     * Handles a pick in the upload picker by mapping the row index to an action, then closing the
     * picker.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
            Log.d(TAG, "onItemClick: position=" + index);
            gotoUploadActivity(index);
            mSelectMangeTypeView.dismiss();
        }
    };
    private ArrayList<FragmentTouchListener> mFragmentTouchListeners = new ArrayList<>();
    private int uploadCount = 0;
    private int downloadCount = 0;
    private UIThread mThread = null;
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so refreshTransferList runs on the UI thread even though UIThread sends the messages.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    refreshTransferList();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private OneOSFileType mFileType;
    private static final int MSG_REFRESH_UI = 10;
    /**
     * Rows 0 to 4 choose a local file type, for example row 2 gives DOC, uploaded into curPath.
     * Rows 5 and 6 return early to the QR screen or the new-folder dialog. Any other index keeps
     * the PRIVATE default.
     */
    private void gotoUploadActivity(int position) {
        LocalFileType type = LocalFileType.PRIVATE;
        switch (position) {
            case 0:
                type = LocalFileType.PICTURE;		//图片
                break;
            case 1:
                type = LocalFileType.VIDEO;	//视频
                break;
            case 2:
                type = LocalFileType.DOC;		//文档
                break;
            case 3:
                type = LocalFileType.AUDIO;
                break;
            case 4:								//文件
                type = LocalFileType.PRIVATE;

                break;
            case 5:    //二维码
                gotoQrActivity();
                return;
            case 6:    //新建文件夹
                showNewFolder();
                return;
        }
        gotoUploadActivity(type, curPath);
    }

    /**
     * Restyles the two tab labels first, with pages 0 and 1 sharing the time tab. It then hides
     * the old page and shows or adds the new one in a single transaction, records the previous
     * index, and updates the title bar and badge. An out-of-range index skips the styling, throws
     * on get, and is logged without changing any state.
     */
    public void changFragmentByIndex(int index) {
        switch (index) {
            case 0:
            case 1:
                mTimeTv.setTextColor(getResources().getColor(R.color.orange));
                mPrefreTv.setTextColor(getResources().getColor(R.color.text_black_50));
                mTimeLine.setVisibility(View.VISIBLE);
                mPrefreLine.setVisibility(View.GONE);
                break;
            case 2:
                mPrefreTv.setTextColor(getResources().getColor(R.color.orange));
                mTimeTv.setTextColor(getResources().getColor(R.color.text_black_50));
                mPrefreLine.setVisibility(View.VISIBLE);
                mTimeLine.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        try {
            Fragment fragment = mFragmentList.get(index);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (mCurNavFragment != null) {
                // Re-selecting the current page must not hide it, so the old page is hidden only
                // when it differs from the target.
                if (fragment != mCurNavFragment) {
                    mCurNavFragment.onPause();
                    transaction.hide(mCurNavFragment);
                }
            }
            mCurNavFragment = fragment;
            mLastPageIndex = mCurPageIndex;
            mCurPageIndex = index;

            if (fragment.isAdded()) {
                // show() does not resume a hidden fragment, so onResume is called by hand, and
                // only when the page was actually hidden.
                if (!fragment.isVisible()) {
                    fragment.onResume();
                    transaction.show(fragment);
                }
            } else {
                transaction.add(R.id.frame_layout_cloud_db, fragment);
            }
            transaction.commitAllowingStateLoss();
            updateTitle(mCurPageIndex);
            // Refreshed immediately because the badge depends on the page: it is hidden on page 2.
            refreshTransferList();
        } catch (Exception e) {
            Log.e(TAG, "Switch Fragment Exception", e);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every listener sees the event and its return value is ignored. Events with more than one
        // pointer then stop here and never reach the views.
        for (FragmentTouchListener listener : mFragmentTouchListeners) {
            listener.onTouchEvent(ev);
        }
        if (ev.getPointerCount() > 1) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    protected OneOSFileType getFileType() {
        return mFileType;
    }

    /**
     * mFileType must already be set, because only the preferred-directory page receives it; page 0
     * is shown first.
     */
    private void initFragment() {
        fragmentManager = getSupportFragmentManager();
        mCurPageIndex = 0;
        mFragmentList.add(new DayFragment());
        mFragmentList.add(new YearFragment());
        PrefreDirFragment prefreDirFragment = new PrefreDirFragment();
        prefreDirFragment.setFileType(mFileType);
        mFragmentList.add(prefreDirFragment);
        changFragmentByIndex(mCurPageIndex);
    }

    private void initTitleLayout() {
        mTitleLayout = (TitleBackLayout) $(R.id.layout_title);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTitle(OneOSFileType.getTypeName(mFileType));
        mRootView = mTitleLayout;
        this.mTitleLayout.setLeftTextVisible(false);
        this.mTitleLayout.setUploadBtnVisible(View.VISIBLE);
        this.mTitleLayout.setTransBtnVisible(View.VISIBLE);
        this.mTitleLayout.setShadowRadius(0);
        this.mTitleLayout.setTitle(OneOSFileType.getTypeName(mFileType));
        this.mTitleLayout.addTransClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // On the day page this button opens transfers; on any other page it opens the
                // preferred-directory settings for the server name of the current type.
                if (mCurPageIndex == 0) {
                    intent = new Intent(CloudDbActivity.this, TransActivity.class);
                } else {
                    intent = new Intent(CloudDbActivity.this, PrefreDirSettingActivity.class);
                    intent.putExtra("ftype", OneOSFileType.getServerTypeName(mFileType));
                }
                startActivity(intent);
            }
        });

        this.mTitleLayout.setOnRightTxtClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CloudDbActivity.this, PrefreDirSettingActivity.class);
                intent.putExtra("ftype", OneOSFileType.getServerTypeName(mFileType));
                startActivity(intent);
            }
        });

        this.mTitleLayout.addUploadClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectMangeTypeView = new SelectManageTypeView(CloudDbActivity.this, false);
                mSelectMangeTypeView.setOnItemClickListener(mOnItemClickListener);
                mSelectMangeTypeView.showPopupCenter(mTitleLayout);
            }
        });

        this.mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onDismiss() {

                // Multi-select callbacks act only on the day page; the cast relies on index 0
                // holding the DayFragment.
                if (mCurPageIndex == 0) {
                    DayFragment fragment = (DayFragment) mFragmentList.get(0);
                    fragment.setMultiModel(false, 0);
                }
            }

            @Override
            public void onSelect(boolean isAll) {
                if (mCurPageIndex == 0) {
                    DayFragment fragment = (DayFragment) mFragmentList.get(0);
                    fragment.doAll(isAll);
                }
            }
        });
    }

    private void initTransViews() {

        ImageView transImageView = (ImageView) $(R.id.ibtn_title_trans);
        // The badge is attached to the transfer button and starts hidden until refreshTransferList
        // finds pending transfers.
        mTransferBadgeView = new BadgeView(this);
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        mTransferBadgeView.setTargetView(transImageView);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    private void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            // Read before initTitleLayout and initFragment, both of which use mFileType; without
            // the extra it stays null.
            OneOSFileType type = (OneOSFileType) intent.getSerializableExtra("type");
            if (type != null) {
                mFileType = type;
            }
        }
        initTitleLayout();
        mTimeTv = (TextView) $(R.id.text_title_time);
        mPrefreTv = (TextView) $(R.id.text_title_prefre);

        // Both tab containers are bound with this activity, whose onClick handles nav_time and
        // nav_prefre.
        RelativeLayout time_rl = (RelativeLayout) $(R.id.nav_time, this);
        RelativeLayout prefre_rl = (RelativeLayout) $(R.id.nav_prefre, this);
        mTimeLine = (TextView) $(R.id.line_title_time);
        mPrefreLine = (TextView) $(R.id.line_title_prefre);
        initFragment();
    }

    private void pauseRefreshUIThread() {
        // Does nothing when no refresh thread exists.
        if (mThread == null) {
            return;
        }

        mThread.pauseThread();
    }

    /**
     * Returns without touching the badge while the service is not ready. Otherwise it sums both
     * lists and hides the badge on page 2 or when nothing is pending. Example: 40 uploads plus 70
     * downloads gives 110, shown as "99+"; 5 plus 3 shows "8".
     */
    private synchronized void refreshTransferList() {
        OneSpaceService mService = MyApplication.getService();
        if (mService == null || mService.getUploadList() == null) {
            return;
        }
        downloadCount = mService.getDownloadList().size();
        uploadCount = mService.getUploadList().size();
        int count = uploadCount + downloadCount;
        if ((mCurPageIndex == 2) || (count <= 0)) {
            mTransferBadgeView.setVisibility(View.GONE);
        } else {
            if (count > 99) {
                mTransferBadgeView.setText("99+");
            } else {
                mTransferBadgeView.setText(String.valueOf(count));
            }
            mTransferBadgeView.setVisibility(View.VISIBLE);
        }
    }

    private void resumeRefreshUIThread() {
        if (mThread == null) {
            return;
        }

        mThread.resumeThread();
    }
    /**
     * Opens the make-folder flow in curPath; the completion callback is empty, so this activity
     * does not react to the result.
     */
    private void showNewFolder() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();

        new OneOSFileManage(this, loginSession, mTitleLayout, new OnManageCallback() {
            @Override
            public void onComplete(boolean success, String message) {
            }
        }).manage(FileManageAction.MKDIR, curPath, true);
    }
    /**
     * The menu lists day, month and year, and any pick first closes selection mode. On the day
     * page, rows 0 and 1 switch the DayFragment view mode and row 2 moves to the year page and
     * relabels the tab. On the year page, rows 0 and 1 return to the day page and set its mode;
     * row 2 does nothing there.
     */
    private void showOrderPopView(View v) {
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(0, getString(R.string.day)));
        menuItems.add(new MenuItem(1, getString(R.string.month)));
        menuItems.add(new MenuItem(2, getString(R.string.year)));
        DropPopMenu mDropPopMenu = new DropPopMenu(this);
        mDropPopMenu.setTriangleIndicatorViewColor(Color.WHITE);
        mDropPopMenu.setBackgroundResource(R.drawable.bg_drop_pop_menu_white_shap);
        mDropPopMenu.setItemTextColor(Color.BLACK);
        mDropPopMenu.setIsShowIcon(false);
        mDropPopMenu.setIsShowConfirm(false);
        mDropPopMenu.setOnItemClickListener(new DropPopMenu.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MenuItem item) {
                mTitleLayout.showSelectedView(false, true);
                if (mCurPageIndex == 0) {
                    DayFragment fragment = (DayFragment) mFragmentList.get(0);
                    switch (position) {
                        case 0:
                            fragment.showDayView(true);
                            break;
                        case 1:
                            fragment.showDayView(false);
                            break;
                        case 2:
                            changFragmentByIndex(1);
                            updateTimeTitle(2);
                            break;
                        default:
                            break;
                    }
                } else if (mCurPageIndex == 1) {
                    DayFragment fragment = (DayFragment) mFragmentList.get(0);
                    switch (position) {
                        case 0:
                            changFragmentByIndex(0);
                            fragment.showDayView(true);
                            break;
                        case 1:
                            changFragmentByIndex(0);
                            fragment.showDayView(false);
                            break;
                        default:
                            break;
                    }
                }
            }
        });// 设置回调监听。

        mDropPopMenu.setMenuList(menuItems);

        mDropPopMenu.show(v);

        // Sets the activity window back to fully opaque once the menu has been shown.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

    private void startRefreshUIThread() {
        // A new thread is made only when none exists or the previous one has finished, since a
        // Thread cannot be started twice.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void stopRefreshUIThread() {
        if (mThread == null) {
            return;
        }

        // The reference is dropped so the next onResume creates a fresh thread.
        mThread.stopThread();
        mThread = null;
    }

    private void updateTitle(int index) {
        // The day page shows the upload and transfer buttons; the other pages hide them and show a
        // settings text instead.
        if (index == 0) {
            this.mTitleLayout.setUploadBtnVisible(View.VISIBLE);
            this.mTitleLayout.setTransBtnVisible(View.VISIBLE);
            this.mTitleLayout.setRightTxtVisible(View.GONE);
            mTitleLayout.setTransButtonRes(R.drawable.nav_right_switch);
        } else {
            this.mTitleLayout.setUploadBtnVisible(View.GONE);
            this.mTitleLayout.setTransBtnVisible(View.GONE);
            this.mTitleLayout.setRightTxtVisible(View.VISIBLE);
            this.mTitleLayout.setRightTxt(R.string.settings);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only leaves selection mode.
        if (mTitleLayout.isSelectView()) {
            mTitleLayout.showSelectedView(false, true);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_time:
                // On a time page, the time tab opens the order menu; from page 2 it returns to
                // whichever time page was last shown.
                if (mCurPageIndex == 0 || mCurPageIndex == 1) {
                    showOrderPopView(v);
                } else {
                    if (mLastPageIndex == 1) {
                        changFragmentByIndex(1);
                    } else {
                        changFragmentByIndex(0);
                    }
                }
                break;
            case R.id.nav_prefre:
                // Ignored when the preferred-directory page is already showing, to avoid a
                // redundant switch.
                if (mCurPageIndex != 2) {
                    changFragmentByIndex(2);
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_db);
        // Must run before initView, because initView leads through changFragmentByIndex to
        // refreshTransferList, which uses the badge.
        initTransViews();
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here and starting in onResume keeps the two-second refresh limited to while the
        // activity is in the foreground.
        stopRefreshUIThread();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startRefreshUIThread();
    }

    public void registerFragmentTouchListener(FragmentTouchListener listener) {
        mFragmentTouchListeners.add(listener);
    }

    public void unRegisterFragmentTouchListener(FragmentTouchListener listener) {
        mFragmentTouchListeners.remove(listener);
    }

    public void updateTimeTitle(int index) {
        switch (index) {
            case 0:
                mTimeTv.setText(R.string.timeline_day);
                break;
            case 1:
                mTimeTv.setText(R.string.timeline_month);
                break;
            case 2:
                mTimeTv.setText(R.string.timeline_year);
                break;
            default:
                break;
        }
    }

    /**
     * dispatchTouchEvent ignores the returned boolean.
     */
    public interface FragmentTouchListener {
        boolean onTouchEvent(MotionEvent event);
    }

    /**
     * Loops until stopThread, sending MSG_REFRESH_UI and then sleeping 2000 ms. When paused, it
     * waits on its own monitor until resumeThread clears the flag and notifies.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void pauseThread() {
            pause = true;
        }

        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                notify();
            }
        }

        public void run() {
            while (!stop) {
                // A wait ended by resumeThread's notify, or by stopThread's interrupt, falls
                // through and sends one more refresh.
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
                    Message message = new Message();
                    message.what = MSG_REFRESH_UI;
                    handler.sendMessage(message);
                    // An interrupt from stopThread cuts this sleep short, and the loop ends at its
                    // next check of stop.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void stopThread() {
            // The flag ends the loop, and the interrupt wakes the thread if it is sleeping or
            // waiting.
            stop = true;
            interrupt();
        }

    }
}
