/*
 * Shows three offline-download task lists on one screen and switches between them with tabs. Pages
 * 0 and 2 are QbtTaskFragment instances, the second created with a "tianyi" argument, and page 1
 * is an AriaTaskFragment. changFragmentByIndex recolours the tabs, hides or shows the fragments,
 * and records mCurPageIndex and mCurNavFragment. The title bar's more button opens a dialog whose
 * enabled items and bulk operations depend on that index. On every resume, a URL stored under
 * "TYDownloadURL" is encoded and offered through TorrentUtils for admin sessions, then discarded.
 */
package com.lenovo.smartpan.ui.main.download;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.eli.midialog.DialogAction;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.qbt.QbtAction;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.TorrentUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

//离线下载 - 新，使用aria下载
public class AriaNewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = AriaNewActivity.class.getSimpleName();
    /**
     * Dialog titles in display order. Position 0 clears all tasks, 1 retries failed tasks and 2
     * clears failed tasks; both the enabling loop and onSelection rely on this order.
     */
    private static final int[] TRANS_CONTROL_TITLE = {
            R.string.clear_transfer_tasks, R.string.retry_failed_tasks,
            R.string.clear_failed_tasks};
    /**
     * Tab label and underline views, paired by page: Bt with index 0, Http with index 1 and TianYi
     * with index 2.
     */
    private TextView mBtTaskTv, mBtTaskLine, mHttpTaskTv, mHttpTaskLine, mTianYiTaskLine, mTianYITaskTv;
    /**
     * Page currently shown; it starts from the "showPage" extra and decides which fragment the
     * dialog reads and operates on.
     */
    private int mCurPageIndex = 0;
    /**
     * Fragments indexed by page number; the casts in showControlTaskDialog depend on the order
     * fixed in initFragment.
     */
    private List<Fragment> mFragmentList = new ArrayList<>();
    /**
     * Fragment currently shown, null until the first switch, and hidden when another page is
     * chosen.
     */
    private Fragment mCurNavFragment;
    private FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that onResume, which runs after onCreate, can call isAdmin
        // on it.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_trans_aria_new);
        // initViews must run first, because initFragment ends in changFragmentByIndex, which sets
        // colours on the tab views that initViews assigns.
        initViews();
        initFragment();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after finish so that closing slides the screen out to the right.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    protected void onResume() {
        // A pending download URL left in preferences; the default "" counts as empty, so nothing
        // is offered.
        String downURL = SharedPreferencesHelper.get("TYDownloadURL", "");
        if (!EmptyUtils.isEmpty(downURL) && mLoginSession.isAdmin()) {
            // Characters in the second argument are left as they are, so separators such as "://",
            // "?", "&", "=" and existing "%" escapes survive, while a space, for example, becomes
            // "%20".
            downURL = Uri.encode(downURL, "-![.:/,%?&=]");
            Log.e(TAG, "downURL === " + downURL);
            TorrentUtils.showAddDialog(AriaNewActivity.this, mLoginSession, downURL, false, true);
        }
        // Removed whether or not the dialog was shown, so a stored URL is offered at most once and
        // is dropped for non-admin sessions.
        SharedPreferencesHelper.remove("TYDownloadURL");

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Maps tabs to pages: link to 1, bt to 0, tianyi to 2. Each switch happens only when
        // ClickUtils.isFastClick() returns true.
        switch (v.getId()) {
            case R.id.nav_link_download: {
                if (ClickUtils.isFastClick()) {
                    changFragmentByIndex(1);
                }
                break;
            }
            case R.id.nav_bt_download: {
                if (ClickUtils.isFastClick()) {
                    changFragmentByIndex(0);
                }
                break;
            }

            case R.id.nav_tianyi_download:
                if (ClickUtils.isFastClick()) {
                    changFragmentByIndex(2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds the title bar and tab views; the three tab containers register this activity as their
     * click listener through $(id, this).
     */
    private void initViews() {
        // 标题部分
        TitleBackLayout mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.title_aria_download);
        // 关闭左侧文字显示，设置右侧更多按钮和处理函数
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setShadowRadius(0);
        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.setTransButtonRes(R.drawable.file_edit_icon_more);
        // The right-hand more button opens the bulk task dialog for whichever page is current.
        mTitleLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlTaskDialog();
            }
        });

        RelativeLayout RlLinkDownload = $(R.id.nav_link_download, this);
        RelativeLayout RlBtDownload = $(R.id.nav_bt_download, this);
        RelativeLayout RlTianYiDownload = $(R.id.nav_tianyi_download, this);
        // Forced visible here so that all three pages can be reached.
        RlTianYiDownload.setVisibility(View.VISIBLE);

        mHttpTaskTv = (TextView) $(R.id.text_task_link);
        mBtTaskTv = (TextView) $(R.id.text_task_bt);
        mHttpTaskLine = (TextView) $(R.id.line_link);
        mBtTaskLine = (TextView) $(R.id.line_bt);

        mTianYITaskTv = (TextView) $(R.id.text_task_tianyi);
        mTianYiTaskLine = (TextView) $(R.id.line_tianyi);

    }

    private void initFragment() {
        Intent intent = getIntent();
        if (null != intent) {
            // Any value other than 0, 1 or 2 matches no colour branch, and mFragmentList.get
            // throws inside changFragmentByIndex; the exception is caught and logged, so no
            // fragment is added.
            mCurPageIndex = intent.getIntExtra("showPage", 0);
        }

        fragmentManager = getSupportFragmentManager();

        //bt 离线任务
        QbtTaskFragment fragment = new QbtTaskFragment();
        mFragmentList.add(fragment);
        // Link 离线任务
        AriaTaskFragment fragmentLink = new AriaTaskFragment();
        mFragmentList.add(fragmentLink);

        //天翼云 离线任务
        Fragment fragmentTianYI = new QbtTaskFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("tianyi", true);
        fragmentTianYI.setArguments(bundle);
        mFragmentList.add(fragmentTianYI);


        changFragmentByIndex(mCurPageIndex);
    }

    public void changFragmentByIndex(int index) {
        // The first two cases form an if/else-if chain while index 2 has its own if; each valid
        // index still matches exactly one branch.
        if (0 == index) {
            mBtTaskTv.setTextColor(getResources().getColor(R.color.orange));
            mHttpTaskTv.setTextColor(getResources().getColor(R.color.text_black_50));
            mTianYITaskTv.setTextColor(getResources().getColor(R.color.text_black_50));
            mBtTaskLine.setVisibility(View.VISIBLE);
            mHttpTaskLine.setVisibility(View.GONE);
            mTianYiTaskLine.setVisibility(View.GONE);
        } else if (1 == index) {
            mHttpTaskTv.setTextColor(getResources().getColor(R.color.orange));
            mBtTaskTv.setTextColor(getResources().getColor(R.color.text_black_50));
            mTianYITaskTv.setTextColor(getResources().getColor(R.color.text_black_50));
            mHttpTaskLine.setVisibility(View.VISIBLE);
            mBtTaskLine.setVisibility(View.GONE);
            mTianYiTaskLine.setVisibility(View.GONE);
        }
        if (2 == index) {
            mTianYITaskTv.setTextColor(getResources().getColor(R.color.orange));
            mBtTaskTv.setTextColor(getResources().getColor(R.color.text_black_50));
            mHttpTaskTv.setTextColor(getResources().getColor(R.color.text_black_50));
            mTianYiTaskLine.setVisibility(View.VISIBLE);
            mBtTaskLine.setVisibility(View.GONE);
            mHttpTaskLine.setVisibility(View.GONE);
        }
        try {
            Fragment fragment = mFragmentList.get(index);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Re-selecting the current page hides nothing. Because hide only changes visibility,
            // the old fragment's onPause is called by hand.
            if (mCurNavFragment != null) {
                if (fragment != mCurNavFragment) {
                    mCurNavFragment.onPause();
                    transaction.hide(mCurNavFragment);
                } else {
                    //还是当前页，不做处理
                }
            }
            mCurNavFragment = fragment;
            mCurPageIndex = index;
            // On the first visit the fragment is added to R.id.content. Later it is shown again,
            // with onResume called by hand, only if it is not already visible.
            if (fragment.isAdded()) {
                if (!fragment.isVisible()) {
                    fragment.onResume();
                    transaction.show(fragment);
                }
            } else {
                transaction.add(R.id.content, fragment);
            }
            // Lets the switch commit even after the activity state has been saved, though the
            // change may then be lost when state is restored.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Switch Fragment Exception", e);
        }
    }

    // 操作离线下载所有任务的列表框
    private void showControlTaskDialog() {
        List<ListItemGenerator> itemgList = new ArrayList<ListItemGenerator>();
        boolean activeTask = false, failedTask = false;
        // Reads the flags from the current page's fragment; each cast matches the type stored at
        // that index.
        if (mCurPageIndex == 0) {
            QbtTaskFragment fragment = (QbtTaskFragment) mFragmentList.get(0);
            activeTask = fragment.haveActiveTask();
            failedTask = fragment.haveFailedTask();
        } else if (1 == mCurPageIndex) {
            AriaTaskFragment fragment = (AriaTaskFragment) mFragmentList.get(1);
            activeTask = fragment.haveActiveTask();
            failedTask = fragment.haveFailedTask();
        }
        if (2 == mCurPageIndex) {
            //天翼云一样
            QbtTaskFragment fragment = (QbtTaskFragment) mFragmentList.get(2);
            activeTask = fragment.haveActiveTask();
            failedTask = fragment.haveFailedTask();
        }
        for (int i = 0; i < TRANS_CONTROL_TITLE.length; i++) {
            int color = R.color.text_black_80;
            boolean enable = true;
            // Item 0 needs active tasks and items 1 and 2 need failed tasks. For example, with
            // active tasks but no failed ones, item 0 is enabled in text_black_80 and items 1 and
            // 2 are disabled in txt_disable.
            if (i == 0 && !activeTask) {
                color = R.color.txt_disable;
                enable = false;
            } else if (i > 0 && !failedTask) {
                color = R.color.txt_disable;
                enable = false;
            }
            ListItemGenerator item = new ListItemGenerator(getString(
                    TRANS_CONTROL_TITLE[i]), color, enable);
            itemgList.add(item);
        }
        new MiDialog.Builder(this)
                .itemsCuston(itemgList)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View itemView,
                                            int position, CharSequence text) {
                        // Dismisses first, then dispatches on mCurPageIndex as it stands at
                        // selection time.
                        dialog.dismiss();
                        if (mCurPageIndex == 0) {
                            QbtTaskFragment fragment = (QbtTaskFragment) mFragmentList.get(0);
                            // Qbt page: position 0 sends DELETESHIFT with 1, position 1 sends
                            // RESUME with 5, and the last position sends DELETE with 5.
                            if (position == 0) {
                                // 清空离线下载列表：全部删除
                                fragment.operateAllTask(QbtAction.DELETESHIFT, 1);
                            } else if (position == 1) {
                                // 重试所有出错的任务
                                fragment.operateAllTask(QbtAction.RESUME, 5);
                            } else {
                                fragment.operateAllTask(QbtAction.DELETE, 5);
                            }
                        } else if (1 == mCurPageIndex) {
                            AriaTaskFragment fragment = (AriaTaskFragment) mFragmentList.get(1);
                            // The Aria page passes only an integer code per item: 3 to clear all,
                            // 5 to retry failed and 2 to clear failed.
                            if (position == 0) {
                                // 清空离线下载列表：全部删除
                                fragment.operateAllAriaTask(3);
                            } else if (position == 1) {
                                // 重试出错的任务
                                fragment.operateAllAriaTask(5);
                            } else {
                                fragment.operateAllAriaTask(2);
                            }
                        } else if (2 == mCurPageIndex) {
                            // Same mapping as page 0, applied to the tianyi instance.
                            QbtTaskFragment fragment = (QbtTaskFragment) mFragmentList.get(2);
                            if (position == 0) {
                                // 清空离线下载列表：全部删除
                                fragment.operateAllTask(QbtAction.DELETESHIFT, 1);
                            } else if (position == 1) {
                                // 重试所有出错的任务
                                fragment.operateAllTask(QbtAction.RESUME, 5);
                            } else {
                                fragment.operateAllTask(QbtAction.DELETE, 5);
                            }
                        }
                    }
                })
                .neutral(R.string.cancel)
                .neutralColorRes(R.color.selector_orange_to_white)
                .onNeutral(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog,
                                        @NonNull DialogAction which) {
                        // Cancel only closes the dialog; no task operation runs.
                        dialog.dismiss();
                    }
                }).show();
    }

}
