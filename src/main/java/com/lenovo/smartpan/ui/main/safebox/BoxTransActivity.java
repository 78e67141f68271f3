/*
 * Safebox transfer screen with upload, download and other tabs, each backed by a fragment that
 * CommonTabLayout swaps inside one frame layout. The title bar's more button opens a MiDialog of
 * task commands built for the current tab: upload and download take their items from their
 * fragment's getCmdList, and the other tab gets three disabled entries. The chosen position, 0, 1
 * or 2, becomes clear all, retry failed or clear failed on the matching safebox methods of
 * OneSpaceService. Clearing all uploads also removes stored records after 2 seconds and deletes
 * the remote temporary files of tasks that were neither waiting nor paused. The service is fetched
 * once in onCreate and used by every command.
 */
package com.lenovo.smartpan.ui.main.safebox;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.gyf.immersionbar.ImmersionBar;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.dao.SafeBoxTransferDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.bean.TabEntityTrans;
import com.lenovo.smartpan.model.transfer.TransferState;
import com.lenovo.smartpan.model.transfer.UploadElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 保险箱传输页
 */

public class BoxTransActivity extends FragmentActivity {

    private static final String TAG = "BoxTransActivity";

    // 标签
    private static final int[] TAB_ITEM_TITLE = {
            R.string.nav_tab_upload,
            R.string.nav_tab_download,
            R.string.nav_tab_other,
    };

    private CommonTabLayout mTabLayout;    // tab切换
    private TitleBackLayout mTitleLayout;  // 标题布局
    private OneSpaceService mTransferService = null; // 传输Service
    /**
     * The order upload, download, other must match TAB_ITEM_TITLE and the index checks and casts
     * in showControlTaskDialog.
     */
    private ArrayList<Fragment> mTabFragments = new ArrayList<>();

    /**
     * Updated on each tab select; showControlTaskDialog reads the tab from mTabLayout instead.
     */
    public int mCurTabPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tansfer);
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .statusBarColor(R.color.transparent)
                .init();
        mTransferService = MyApplication.getService();
        initView();
    }

    private void initView() {
        initTabLayout();  // 初始化tab
        initTitleLayout();
    }

    private void initTabLayout() {
        ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
        for (int item : TAB_ITEM_TITLE) {
            mTabEntities.add(new TabEntityTrans(getString(item)));
        }
        mTabFragments.add(new UploadTransFragment());
        mTabFragments.add(new DownloadTransFragment());
        mTabFragments.add(new OtherFragment());

        mTabLayout = findViewById(R.id.tab_layout);
        // The library shows the fragment for the selected tab inside R.id.frame_layout_transfer.
        mTabLayout.setTabData(mTabEntities, this, R.id.frame_layout_transfer, mTabFragments);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                mCurTabPosition = position;
                // The selected fragment's onResume and every other fragment's onPause are called
                // directly on each switch, so those callbacks track which tab is visible.
                mTabFragments.get(position).onResume();
                mTabFragments.size();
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
        mTitleLayout = findViewById(R.id.layout_title);
        mTitleLayout.setShadowRadius(0.f);
        mTitleLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setUploadBtnVisible(View.GONE);
        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.setTransButtonRes(R.drawable.file_edit_icon_more);
        mTitleLayout.setTitle(R.string.title_cmd_safebox_trans);
        mTitleLayout.addTransClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //  根据tab的位置，确定控制列表
                showControlTaskDialog();
            }
        });
    }

    /**
     * Entry order is the position order the dialog callback handles: 0 clears all, 1 retries
     * failed, 2 clears failed.
     */
    private static final int[] TRANS_CONTROL_TITLE = {
            R.string.clear_transfer_tasks,
            R.string.retry_failed_tasks,
            R.string.clear_failed_tasks,
    };

    private void showControlTaskDialog() {
        // Fixed when the dialog opens, so the callback acts on that tab even if the tab changes
        // later.
        final int mCurPosition = mTabLayout.getCurrentTab();
        ArrayList<ListItemGenerator> list = new ArrayList<>();
        if (mCurPosition == 0) {
            list.addAll(((UploadTransFragment) mTabFragments.get(0)).getCmdList());
        } else if (mCurPosition == 1) {
            list.addAll(((DownloadTransFragment) mTabFragments.get(1)).getCmdList());
        } else {
            // The other tab lists the same three titles greyed out and disabled, and the callback
            // has no branch for it.
            list.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[0]), R.color.txt_disable, false));
            list.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[1]), R.color.txt_disable, false));
            list.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[2]), R.color.txt_disable, false));
        }
        MiDialog.Builder builder = new MiDialog.Builder(BoxTransActivity.this)
                .itemsCuston(list)
                .itemsGravity(DialogGravity.CENTER)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View itemView, int position, CharSequence text) {
                        dialog.dismiss();
                        // 上传
                        if (mCurPosition == 0) {
                            if (position == 0) {
                                // Read before clearBoxUpload runs; the loop below uses it to find
                                // the remote temporary files of those tasks.
                                List<UploadElement> boxList = mTransferService.getBoxUploadList();
                                // 清空所有的上传任务
                                mTransferService.clearBoxUpload();
                                // Stored upload records for the current user and device are
                                // cleared 2000 ms after the in-memory clear, not at once.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SafeBoxTransferDao.clear(LoginManage.getInstance().getLoginSession().getUserInfo().getUid(),
                                                LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn(),
                                                2, false);
                                    }
                                },2000);
                                LoginSession loginSession = LoginManage.getInstance().getLoginSession();
                                if (EmptyUtils.isEmpty(boxList) && loginSession == null) {
                                    return;
                                }
                                // Null entries are skipped, and waiting or paused tasks are
                                // skipped too. Every other task has its temporary file deleted on
                                // the device.
                                for (UploadElement upload : boxList) {
                                    if (upload == null) {
                                        continue;
                                    }
                                    // 等待和暂停的文件直接跳过
                                    TransferState state = upload.getState();
                                    if (state == TransferState.WAIT || state == TransferState.PAUSE) {
                                        continue;
                                    }
                                    // 删除远程文件
                                    ArrayList<String> filesPath = new ArrayList<>();
                                    // The path is plain concatenation, so toPath must end with a
                                    // separator. For example, "/.SafeBox/docs/" plus "a.tmp" gives
                                    // "/.SafeBox/docs/a.tmp".
                                    filesPath.add(upload.getToPath() + upload.getTmpName());
                                    OneOSFileManageAPI fileManageAPI = new OneOSFileManageAPI(loginSession);
                                    fileManageAPI.deleteByPath(filesPath, true);
                                }
                            } else if (position == 1) {
                                // Positions 1 and 2 map to retrying and clearing only the failed
                                // safebox uploads.
                                mTransferService.retryBoxUpload();
                            } else {
                                mTransferService.clearBoxErrorUpload();
                            }
                        } else if (mCurPosition == 1) { // 下载
                            // Download commands use the same position mapping but call only
                            // service methods, with no record or remote cleanup here.
                            if (position == 0) {
                                // 清空所有的下载任务
                                mTransferService.clearBoxDownload();
                            } else if (position == 1) {
                                // 重试所有失败的任务
                                mTransferService.retryBoxDownload();
                            } else {
                                mTransferService.clearBoxErrorDownload();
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
                });
        builder.show();
    }
}
