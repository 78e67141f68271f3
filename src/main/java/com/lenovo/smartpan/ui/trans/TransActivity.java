/*
 * Hosts the transfer screen: four tabs for upload, download, backup and other transfers, each
 * backed by a fragment, plus a title-bar menu of bulk task commands. Selecting a tab records its
 * index in mCurTabPosition, which OtherFragment reads, and calls onResume on the chosen fragment
 * and onPause on the rest, so only the visible list keeps refreshing. On the upload and download
 * tabs the menu takes its items from UploadFragment or DownloadFragment; other tabs get three
 * disabled entries. Choices are applied to the OneSpaceService fetched in onCreate. Matching
 * TransferHistoryDao rows are removed after a 2000 ms delay.
 */
package com.lenovo.smartpan.ui.trans;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.bean.TabEntityTrans;
import com.lenovo.smartpan.model.transfer.DownloadElement;
import com.lenovo.smartpan.model.transfer.TransferState;
import com.lenovo.smartpan.model.transfer.UploadElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

public class TransActivity extends BaseActivity {
    private static final String         TAG                       = "TransActivity";
    private CommonTabLayout             mTabLayout;
    private TitleBackLayout             mTitleLayout;
    private ArrayList<Fragment>         mTabFragments;
    /**
     * The order must match the fragments added in initTabLayout; index 3 is the "other" tab that
     * OtherFragment checks before polling.
     */
    private static final int[]          TAB_ITEM_TITLE            = new int[] { R.string.nav_tab_upload,
            R.string.nav_tab_download, R.string.nav_tab_backup, R.string.nav_tab_other };
    /**
     * Titles for the placeholder menu shown on tabs other than upload and download; indexes 0 to 2
     * are clear all, retry and clear failed.
     */
    private static final int[]          TRANS_CONTROL_TITLE       = new int[] { R.string.clear_transfer_tasks,
            R.string.retry_failed_tasks, R.string.clear_failed_tasks };
    /**
     * Public so OtherFragment can decide whether to start polling. Only tab selection writes it,
     * so it stays 0 until the user switches tabs.
     */
    public  int                         mCurTabPosition           = 0;
    private OneSpaceService             mTransferService          = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tansfer);
        // Used by the menu actions on the upload and download tabs.
        mTransferService = MyApplication.getService();
        initialize();
    }

    private void initialize() {
        mTabFragments = new ArrayList<Fragment>();
        initView();
    }

    private void initView() {
        initTabLayout();
        initTitleLayout();
    }

    private void initTabLayout() {
        ArrayList<CustomTabEntity> tabList = new ArrayList<CustomTabEntity>();
        for (int title : TAB_ITEM_TITLE) {
            tabList.add(new TabEntityTrans(this.getString(title)));
        }
        mTabFragments.add(new UploadFragment());
        mTabFragments.add(new DownloadFragment());
        mTabFragments.add(new BackupFragment());
        mTabFragments.add(new OtherFragment());

        mTabLayout = (CommonTabLayout) this.findViewById(R.id.tab_layout);
        // Hands the fragments to the tab layout, which shows them in frame_layout_transfer. Their
        // list order matches TAB_ITEM_TITLE.
        mTabLayout.setTabData(tabList, this, R.id.frame_layout_transfer, mTabFragments);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                mCurTabPosition = position;
                // The fragment lifecycle methods are called by hand. A tab switch does not change
                // the activity's lifecycle, so this is what makes each fragment pause or resume
                // its own refresh work.
                mTabFragments.get(position).onResume();
                for (int i = 0; i < mTabFragments.size(); i++) {
                    if (i != position) {
                        mTabFragments.get(i).onPause();
                    }
                }
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
    }

    private void initTitleLayout() {
        mTitleLayout = (TitleBackLayout) this.findViewById(R.id.layout_title);
        mTitleLayout.setShadowRadius(0f);
        mTitleLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransActivity.this.finish();
            }

        });
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setUploadBtnVisible(View.GONE);
        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.setTransButtonRes(R.drawable.file_edit_icon_more);
        mTitleLayout.setTitle(R.string.title_cmd_trans);
        mTitleLayout.addTransClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlTaskDialog();
            }
        });
    }

    private void showControlTaskDialog() {
        // Captured when the dialog opens, so the chosen action applies to the tab shown then, even
        // if the tab changes before a selection.
        final int mCurPosition = mTabLayout.getCurrentTab();
        ArrayList<ListItemGenerator> items = new ArrayList<>();
        if (mCurPosition == 0) {
            UploadFragment mFragment = (UploadFragment) mTabFragments.get(0);
            items.addAll(mFragment.getCmdList());
        } else if (mCurPosition == 1) {
            DownloadFragment mFragment = (DownloadFragment) mTabFragments.get(1);
            items.addAll(mFragment.getCmdList());
        } else {
            // Backup and other tabs get three entries built with the disabled text colour. The
            // callback has no branch for these tabs, so picking one only closes the dialog.
            ListItemGenerator clear = new ListItemGenerator(this.getString(TRANS_CONTROL_TITLE[0]),
                    R.color.txt_disable, false);
            ListItemGenerator retry = new ListItemGenerator(this.getString(TRANS_CONTROL_TITLE[1]),
                    R.color.txt_disable, false);
            ListItemGenerator clearFailed = new ListItemGenerator(this.getString(TRANS_CONTROL_TITLE[2]),
                    R.color.txt_disable, false);

            items.add(clear);
            items.add(retry);
            items.add(clearFailed);
        }
        new MiDialog.Builder(this)
                .itemsCuston(items)
                .neutralColorRes(R.color.selector_orange_to_white)
                .itemsGravity(DialogGravity.CENTER)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View v, int which, CharSequence text) {
                        dialog.dismiss();
                        // Upload tab: 0 clears all tasks, 1 retries, and any other index clears
                        // failed tasks.
                        if (mCurPosition == 0) {
                            if (which == 0) {
                                // The list is read before clearUpload, so the temp-file cleanup
                                // below still sees the tasks being cleared.
                                final List<UploadElement> uploadList = mTransferService.getUploadList();
                                mTransferService.clearUpload();
                                // History is cleared 2000 ms later on the main looper. The session
                                // is read again when the runnable runs, not now.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        TransferHistoryDao.clear(
                                                LoginManage.getInstance().getLoginSession().getUserInfo()
                                                        .getUid().intValue(),
                                                LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn(),
                                                2, false);
                                    }
                                }, 2000);
                                /** 删除非等待、非暂停任务的远程临时文件 */
                                final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
                                if (!EmptyUtils.isEmpty(uploadList) && null != loginSession) {
                                    for (UploadElement element : uploadList) {
                                        if (null == element) continue;
                                        TransferState state = element.getState();
                                        if (state == TransferState.WAIT || state == TransferState.PAUSE) continue;
                                        // Each remaining task gets its own delete request. Its
                                        // path is the destination joined directly with the temp
                                        // name; for example, toPath "/docs/" and tmpName "a.tmp"
                                        // give "/docs/a.tmp".
                                        final ArrayList<String> list = new ArrayList<>();
                                        list.add(element.getToPath() + element.getTmpName());
                                        new OneOSFileManageAPI(loginSession).deleteByPath(list, true);
                                    }
                                }
                            } else if (which == 1) {
                                mTransferService.retryUpload();
                            } else {
                                // Failed elements are collected before clearErrorUpload runs, so
                                // the delayed history removal still has their source and
                                // destination paths.
                                final List<UploadElement> uploadList = mTransferService.getUploadList();
                                final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
                                if (!EmptyUtils.isEmpty(uploadList) && null != loginSession) {
                                    // The uid is narrowed to int and then widened back to long
                                    // before reaching TransferHistoryDao.
                                    final long uid = loginSession.getUserInfo().getUid().intValue();
                                    final String sn = loginSession.getDeviceInfo().getSn();
                                    final List<UploadElement> failedList = new ArrayList<>();
                                    for (UploadElement element : uploadList) {
                                        if (null != element && element.getState() == TransferState.FAILED) {
                                            failedList.add(element);
                                        }
                                    }
                                    // After 2000 ms, history rows are removed for every failed
                                    // element of the list captured above.
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            for (UploadElement element : failedList) {
                                                if (null == element) continue;
                                                TransferHistoryDao.remove(uid, sn,
                                                        element.getSrcPath(), element.getToPath());
                                            }
                                        }
                                    },2000);
                                }
                                // Runs at once, ahead of the delayed history removal.
                                mTransferService.clearErrorUpload();
                            }
                        } else if (mCurPosition == 1) {
                            // The download tab uses the same indexes. Clearing all here goes only
                            // through the service, with no history or remote-file cleanup.
                            if (which == 0) {
                                mTransferService.clearDownload();
                            } else if (which == 1) {
                                mTransferService.retryDownload();
                            } else {
                                // Mirrors the upload failed-task path: failed downloads are
                                // captured now, their history rows are removed 2000 ms later, and
                                // the service clears them right away.
                                final List<DownloadElement> downloadList =
                                        mTransferService.getDownloadList();
                                final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
                                if (!EmptyUtils.isEmpty(downloadList) && null != loginSession) {
                                    final long uid = loginSession.getUserInfo().getUid().intValue();
                                    final String sn = loginSession.getDeviceInfo().getSn();
                                    final List<DownloadElement> failedList = new ArrayList<>();
                                    for (DownloadElement element : downloadList) {
                                        if (null != element && element.getState() == TransferState.FAILED) {
                                            failedList.add(element);
                                        }
                                    }
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            for (DownloadElement element : failedList) {
                                                if (null == element) continue;
                                                TransferHistoryDao.remove(uid, sn,
                                                        element.getSrcPath(), element.getToPath());
                                            }
                                        }
                                    },2000);
                                }
                                mTransferService.clearErrorDownload();
                            }
                        }

                    }
                })
                .neutral(R.string.cancel)
                .onNeutral(new MiDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }
}
