/*
 * Shows a transfer screen with tab headers, two task-list fragments (one per upload destination)
 * and a title-bar menu of bulk task actions. onCreate reads the cloud type from the intent, binds
 * the views, then builds the fragment list and shows the first page. Tab clicks go through
 * changFragmentByIndex, which restyles the headers and hides the current fragment while showing or
 * adding the target. It keeps mCurNavFragment and mCurPageIndex in step. showControlTaskDialog
 * reads mCurPageIndex to choose which fragment to query and act on, so both depend on that index
 * staying current.
 */
package com.lenovo.smartpan.ui.main.baidutrans;

import android.content.Intent;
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
import com.eli.midialog.DialogGravity;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示需要向联想网盘传输文件、向百度云传输文件，或者向其他网盘传输文件任务列表
 */

public class BDTransByDeviceActivity extends BaseActivity implements View.OnClickListener  {
    private static final String TAG = BDTransByDeviceActivity.class.getSimpleName();
    /**
     * Dialog item labels in display order. The dialog callback switches on each label's position,
     * so reordering them changes which action a row triggers.
     */
    private static final int[] TRANS_CONTROL_TITLE = new int[]{
            R.string.clear_transfer_tasks, R.string.retry_failed_tasks, R.string.clear_failed_tasks
    };

    //纵切换按钮
    private TextView mUploadImilabTv;
    private TextView mUploadBaiduTv;
    private TextView mOfflineDownloadTv;

    //切换按钮底部的指示线
    private TextView mUploadImilabLine;
    private TextView mUploadBaiduLine;
    private TextView mOfflineDownloadLine;

    private FragmentManager fragmentManager;
    /**
     * Holds the page fragments by tab index. Index 0 must be a ToLenovoFragment and index 1 a
     * ToBaiduFragment, because the dialog code casts by position.
     */
    private List<Fragment> mFragmentList;

    //当然正在展示的fragment
    private Fragment mCurNavFragment;
    /**
     * Index of the page on screen. It starts at 0 and only changFragmentByIndex updates it.
     */
    private int mCurPageIndex;

    //网盘类型：0 百度云，1 天翼云
    public int cloutType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_transfer);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("cloudType")) {
                // If the extra is absent, the field keeps its default of 0.
                cloutType = intent.getIntExtra("cloudType", 0);
                Log.d(TAG, "onCreate: cloud type is " + cloutType);
            }
        }

        // Created before initFragment, which fills it; onClick and the dialog read it afterwards.
        mFragmentList = new ArrayList<>();
        initView();
        initFragment();
    }

    private void initView() {
        initTitleLayout();
        mUploadImilabTv = $(R.id.text_upload_lenovo);
        mUploadBaiduTv = $(R.id.text_upload_baidu);
        mOfflineDownloadTv = $(R.id.text_offline_download);
        // The nav containers are bound with this activity passed in and are not stored. Their ids
        // are the ones onClick switches on.
        RelativeLayout uploadImilab = $(R.id.nav_upload_lenovo, this);
        RelativeLayout uploadBaidu = $(R.id.nav_upload_baidu, this);
        RelativeLayout offlineDownload = $(R.id.nav_offline_download, this);

        mUploadImilabLine = $(R.id.line_upload_lenovo);
        mUploadBaiduLine = $(R.id.line_upload_baidu);
        mOfflineDownloadLine = $(R.id.line_offline_download);
    }

    private void initTitleLayout() {
        TitleBackLayout transTitle = $(R.id.layout_title);
        transTitle.setTitle(R.string.title_cmd_trans);
        transTitle.setLeftTextVisible(false);
        transTitle.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Swaps the right-hand text for an image button showing the more icon.
        transTitle.setRightTxtVisible(View.GONE);
        transTitle.setTransBtnVisible(View.VISIBLE);
        transTitle.setTransButtonRes(R.drawable.file_edit_icon_more);
        // The right-hand button opens the bulk-action menu for whichever page is current.
        transTitle.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlTaskDialog();
            }
        });
    }

    private void initFragment() {
        fragmentManager = getSupportFragmentManager();

        //需要添加fragment的顺序
        mCurPageIndex = 0;

        Fragment toLenovoFragment = new ToLenovoFragment();
        mFragmentList.add(toLenovoFragment);
        ToBaiduFragment toBaiduFragment = new ToBaiduFragment();
        mFragmentList.add(toBaiduFragment);

        // Only 0 and 1 set the second tab's label; any other value leaves the label from the
        // layout.
        if (cloutType == 0) {
            mUploadBaiduTv.setText(R.string.text_upload_baidu);
        } else if (cloutType == 1) {
            mUploadBaiduTv.setText(R.string.text_upload_tianyi);
        }

        // Shows page 0. With no current fragment yet, nothing is hidden and the fragment is added
        // to the content container.
        changFragmentByIndex(mCurPageIndex);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_upload_lenovo: {
                changFragmentByIndex(0);
            }
            break;
            case R.id.nav_upload_baidu: {
                changFragmentByIndex(1);
            }
            break;
            case R.id.nav_offline_download: {
                // Only two fragments are added, so this guard keeps the third tab from switching
                // until a third page exists in the list.
                if (mFragmentList.size() > 2) {
                    changFragmentByIndex(2);
                }
            }
            break;
        }
    }

    /**
     * Headers are restyled first, and any index other than 0 or 1 highlights the third tab. The
     * fragment switch then runs inside a try block, so an index past the end of the list is logged
     * and the method returns.
     */
    public void changFragmentByIndex(int index) {
        if (index == 0) {
            mUploadImilabTv.setTextColor(getResources().getColor(R.color.orange));
            mUploadBaiduTv.setTextColor(getResources().getColor(R.color.text_black_50));
            mOfflineDownloadTv.setTextColor(getResources().getColor(R.color.text_black_50));
            mUploadImilabLine.setVisibility(View.VISIBLE);
            mUploadBaiduLine.setVisibility(View.GONE);
            mOfflineDownloadLine.setVisibility(View.GONE);
        } else if (index == 1) {
            mUploadBaiduTv.setTextColor(getResources().getColor(R.color.orange));
            mUploadImilabTv.setTextColor(getResources().getColor(R.color.text_black_50));
            mOfflineDownloadTv.setTextColor(getResources().getColor(R.color.text_black_50));
            mUploadBaiduLine.setVisibility(View.VISIBLE);
            mUploadImilabLine.setVisibility(View.GONE);
            mOfflineDownloadLine.setVisibility(View.GONE);
        } else {
            mOfflineDownloadTv.setTextColor(getResources().getColor(R.color.orange));
            mUploadImilabTv.setTextColor(getResources().getColor(R.color.text_black_50));
            mUploadBaiduTv.setTextColor(getResources().getColor(R.color.text_black_50));
            mUploadBaiduLine.setVisibility(View.GONE);
            mUploadImilabLine.setVisibility(View.GONE);
            mOfflineDownloadLine.setVisibility(View.VISIBLE);
        }

        try {
            Fragment targetFragment = mFragmentList.get(index);
            //开启事务，fragment的切换使用的是隐藏和显示
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Re-selecting the tab already on screen skips the hide. The outgoing fragment's
            // onPause is called directly because hiding a fragment does not change its lifecycle
            // state.
            if (mCurNavFragment != null && targetFragment != mCurNavFragment) {
                mCurNavFragment.onPause();
                transaction.hide(mCurNavFragment);
            }

            // The current fragment and index are set before committing, so the dialog code reads
            // the new page from here on.
            mCurNavFragment = targetFragment;
            mCurPageIndex = index;
            // A fragment added earlier is only shown, with a direct onResume, when it is hidden. A
            // fragment never added before is added to R.id.content, which happens on its first
            // visit.
            if (targetFragment.isAdded()) {
                if (!targetFragment.isVisible()) {
                    targetFragment.onResume();
                    transaction.show(targetFragment);
                }
            } else {
                transaction.add(R.id.content, targetFragment);
            }
            // Commits even if the activity state has already been saved, accepting that this
            // change may not be restored with that state.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Switch Fragment Exception", e);
        }
    }

    private void showControlTaskDialog() {
        ArrayList<ListItemGenerator> items = new ArrayList<>();
        boolean hasActiveTask = false;
        boolean haveFailedTask = false;
        // Only pages 0 and 1 are queried. On any other index both flags stay false and every row
        // is disabled.
        if (mCurPageIndex == 0) {
            ToLenovoFragment toLenovoFragment = (ToLenovoFragment) mFragmentList.get(0);
            hasActiveTask = toLenovoFragment.haveActiveTask();
            haveFailedTask = toLenovoFragment.haveFailedTask();
        } else if (1 == mCurPageIndex) {
            ToBaiduFragment toBaiduFragment = (ToBaiduFragment) mFragmentList.get(1);
            hasActiveTask = toBaiduFragment.haveActiveTask();
            haveFailedTask = toBaiduFragment.haveFailedTask();
        }

        // Row 0 depends on active tasks, and rows 1 and 2 depend on failed tasks. For example,
        // active tasks with none failed gives row 0 enabled and rows 1 and 2 greyed and
        // unfocusable. Failed tasks with no active ones enables rows 1 and 2 only.
        for (int i = 0; i < TRANS_CONTROL_TITLE.length; i++) {
            boolean focus;
            int color;
            if (i == 0 && !hasActiveTask) {
                color = R.color.txt_disable;
                focus = false;
            } else {
                if (i > 0 && !haveFailedTask) {
                    color = R.color.txt_disable;
                    focus = false;
                } else {
                    color = R.color.text_black_80;
                    focus = true;
                }
            }
            // The color and focus flag passed here mark the row as enabled or disabled.
            items.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), color, focus));
        }

        new MiDialog.Builder(this)
                .itemsCuston(items)
                .neutralColorRes(R.color.selector_orange_to_white)
                .itemsGravity(DialogGravity.CENTER)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View itemView, int position, CharSequence text) {
                        dialog.dismiss();
                        // Acts on the page that is current when the row is tapped. Both branches
                        // pass the same operation codes: row 0 calls clearAllTask(1, 2), row 1
                        // calls operateAllTask(4) and row 2 calls clearAllTask(3, 2).
                        if (mCurPageIndex == 0) {
                            ToLenovoFragment toLenovoFragment = (ToLenovoFragment) mFragmentList.get(0);
                            if (position == 0) {
                                //clear all tasks
                                toLenovoFragment.clearAllTask(1, 2);
                            } else if (position == 1) {
                                //retry all failed task
                                toLenovoFragment.operateAllTask(4);
                            } else {
                                //clear failed task
                                toLenovoFragment.clearAllTask(3, 2);
                            }
                        } else if (1 == mCurPageIndex) {
                            ToBaiduFragment toBaiduFragment = (ToBaiduFragment) mFragmentList.get(1);
                            if (position == 0) {
                                toBaiduFragment.clearAllTask(1, 2);
                            } else if (position == 1) {
                                toBaiduFragment.operateAllTask(4);
                            } else {
                                toBaiduFragment.clearAllTask(3, 2);
                            }
                        }
                    }
                })
                .neutral(R.string.cancel)
                .neutralColorRes(R.color.selector_orange_to_white)
                .onNeutral(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the slide animation after every finish, including the one triggered by the title
        // back button.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }
}
