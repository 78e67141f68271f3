/*
 * Lists files found by scanning four directories from Constants, filtered by the selected tab, and
 * lets the user multi-select entries to delete them or upload them to a chosen folder. A tab
 * click, a pull gesture, a new intent or a finished delete leads to getFileList. getFileList
 * passes mFileType to the shared ScanningDirThread and starts a scan, unless requestEnd shows that
 * one is still running. mScanListener receives the result, refills mFileList on the UI thread and
 * calls notifyRefreshComplete, which sorts the list, sets the empty view, leaves select mode and,
 * after a delay, redraws and reopens requestEnd. Selection state lives in three places that must
 * agree: mSelectedList, the adapter's isSelectMode and the visibility of mManageLayout.
 */
package com.lenovo.smartpan.ui.main.backup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.model.adapter.LocalFileListAdapter;
import com.lenovo.smartpan.model.backup.wechat.ScanningDirThread;
import com.lenovo.smartpan.model.comp.FileTimeComparator;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileManage;
import com.lenovo.smartpan.model.phone.LocalFileManageTask;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.cloud.SelectDirActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 备份微信文件列表
 */
public class WeChatActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for SelectDirActivity; onActivityResult uploads only when this code comes back
     * with RESULT_OK.
     */
    private static final int REQUEST_CODE_SET_PATH = 999;
    private static final String TAG = "WeChatActivity";
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private Button mTypeAllBtn, mTypePicBtn, mTypeVideoBtn, mTypeDocBtn, mTypeMoreBtn;
    private EmptyLayout mEmptyLayout;
    private CardView mManageLayout;
    private TitleBackLayout mTitleBackLayout;
    /**
     * Current tab filter, copied into the scanner at the start of every scan, so it must be set
     * before getFileList runs; PRIVATE is the value used for the All tab.
     */
    private LocalFileType mFileType = LocalFileType.PRIVATE;
    private LocalFileListAdapter mListAdapter;
    /**
     * Rows shown by the adapter. The field is never reassigned; it is cleared and refilled in
     * place on the UI thread, then sorted with FileTimeComparator.
     */
    private ArrayList<LocalFile> mFileList = new ArrayList<>();
    /**
     * Entries chosen in select mode, holding the same LocalFile objects as mFileList. Toggling
     * removes by object, and the list is cleared by each new scan result, by doAll and by opening
     * the select panel.
     */
    private ArrayList<LocalFile> mSelectedList = new ArrayList<>();
    //设置目标文件夹
    private String uploadPath = "/";
    //扫描任务
    private ScanningDirThread mScanFileThread;

    /**
     * Directories handed to the scanner; filled once in initViews before the thread is built.
     */
    private ArrayList<String> mPathList = new ArrayList<>();
    private LocalFileManageTask fileManageTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_wechat);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent always returns to the All tab and rescans. The scan starts only if none is
        // running.
        mFileType = LocalFileType.PRIVATE;
        initEmptyView(R.string.txt_empty_wechat_all);
        initTabView(mTypeAllBtn);
    }

    private void initViews() {
        // Order matters: mEmptyLayout and the five tab buttons must exist before initTabView runs.
        // The scanner must also be built first, because getFileList starts a scan only when
        // mScanFileThread is non-null.
        initTitleLayout();
        initEmptyLayout();
        initAdapter();
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView baseHeaderView) {
                // After 300 ms, leaves select mode and rescans; the header spinner is stopped in
                // notifyRefreshComplete once the scan result arrives.
                baseHeaderView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        getFileList();
                    }
                }, 300);
            }
        });
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView baseFooterView) {
                // Load-more does no paging: it rescans the whole list, tells the user everything
                // is loaded and stops the footer at once.
                baseFooterView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        getFileList();
                        ToastHelper.showToast(R.string.all_loaded);
                        mRefreshFooterView.stopLoad();
                    }
                }, 300);
            }
        });

        mTypeAllBtn = $(R.id.tab_file_all, this);
        mTypePicBtn = $(R.id.tab_file_pic, this);
        mTypeVideoBtn = $(R.id.tab_file_video, this);
        mTypeDocBtn = $(R.id.tab_file_doc, this);
        mTypeMoreBtn = $(R.id.tab_file_more, this);

        mManageLayout = $(R.id.layout_manage, View.GONE);

        mPathList.add(Constants.WECHATPATH_WEIXIN);
        mPathList.add(Constants.WECHATPATH_WEIXIN_NEW);
        mPathList.add(Constants.WECHATPATH_DOWNLOAD);
        mPathList.add(Constants.WECHATPATH_DOWNLOAD_NEW);
        // Built with the All type; getFileList overwrites the type before each scan, so the
        // constructor value matters only until then.
        mScanFileThread = new ScanningDirThread(mPathList, mScanListener, mFileType, false);

        Button btnDel = $(R.id.btn_delete, this);
        Button btnUpload = $(R.id.btn_upload, this);

        // Initial load: marks the All tab and starts the first scan.
        initTabView(mTypeAllBtn);
    }

    private void initAdapter() {
        // The adapter is given both shared lists, so its check boxes follow mFileList and
        // mSelectedList.
        mListAdapter = new LocalFileListAdapter(this, false, mFileList, mSelectedList);
        RecyclerView listView = $(R.id.recycler_view);
        listView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        listView.setAdapter(mListAdapter);


        mListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                LocalFileListAdapter adapter1 = getFileAdapter();
                // The row's check box tells whether the file is already selected. If checked, it
                // is removed; otherwise it is added. The counts and rows are then refreshed.
                // Outside select mode a tap opens the file at that position in mFileList.
                if (adapter1.isSelectMode) {
                    CheckBox cb = $(view, R.id.cb_select);
                    LocalFile file = mFileList.get(position);
                    if (cb.isChecked()) {
                        mSelectedList.remove(file);
                    } else {
                        mSelectedList.add(file);
                    }
                    updateSelectPosition();
                    adapter1.notifyDataSetChanged();
                } else {
                    //打开文件
                    FileUtils.openLocalFile(WeChatActivity.this, position, mFileList);
                }
            }
        });

        mListAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                LocalFileListAdapter adapter1 = getFileAdapter();
                // The first long press enters select mode with the pressed row preselected by
                // setMultiModel. Later long presses toggle that row like a tap. Returning true
                // consumes the event.
                if (!adapter1.isSelectMode) {

                    setMultiModel(true, position);
                } else {
                    CheckBox cb = $(view, R.id.cb_select);
                    LocalFile file = mFileList.get(position);
                    if (cb.isChecked()) {
                        mSelectedList.remove(file);
                    } else {
                        mSelectedList.add(file);
                    }
                    adapter1.notifyDataSetChanged();
                }
                updateSelectPosition();
                return true;
            }
        });

        mListAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the select button reacts; it behaves like a long press on its row.
                if (view.getId() == R.id.ibtn_select) {
                    LocalFileListAdapter adapter1 = mListAdapter;
                    if (!adapter1.isSelectMode) {

                        setMultiModel(true, position);
                    } else {
                        CheckBox cb = $(view, R.id.cb_select);
                        LocalFile file = mFileList.get(position);
                        if (cb.isChecked()) {
                            mSelectedList.remove(file);
                        } else {
                            mSelectedList.add(file);
                        }
                        adapter1.notifyDataSetChanged();
                    }
                    updateSelectPosition();
                }
            }
        });

    }

    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        // mRootView now points at the title bar; doUpload hands it to LocalFileManage.
        mRootView = mTitleBackLayout;
        mTitleBackLayout.setOnClickBack(this);
        mTitleBackLayout.setTitle(R.string.backup_wechat_file);
        mTitleBackLayout.setTransBtnVisible(View.GONE);
        //在右侧添加设置入口
        mTitleBackLayout.setRightTxt(R.string.backup_setting);
        mTitleBackLayout.setOnRightTxtClickListener(this);
        // Select-all in the title bar selects or clears every row through doAll; dismissing it
        // clears the selection and closes select mode and the manage panel.
        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isAllSelect) {
                doAll(isAllSelect);
            }

            @Override
            public void onDismiss() {
                doAll(false);
                showSelectAndOperatePanel(false);
            }
        });
    }

    /**
     * 多选模式
     */
    public void showSelectedView(boolean b) {
        // Unlike showSelectAndOperatePanel, this changes neither mManageLayout nor mSelectedList.
        if (b) {
            mTitleBackLayout.showSelectedView(true);
        } else {
            mTitleBackLayout.showSelectedView(false, false);
        }
        mListAdapter.setSelectMode(b);
    }

    /**
     * 全选
     */
    public void doAll(boolean isAll) {
        // Rebuilds the selection from scratch, so there are no duplicates. With 5 files and 2
        // selected, doAll(true) shows 5 of 5 and doAll(false) shows 5 of 0.
        mSelectedList.clear();
        if (isAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // In select mode, Back only closes the selection UI; otherwise it finishes the activity.
        if (getFileAdapter().isSelectMode) {
            showSelectAndOperatePanel(false);
        } else
            finish();
    }

    private void updateSelectPosition() {
        // The title shows the total file count next to the selected count.
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_right:
                startActivity(new Intent(this, WechatSettingActivty.class));
                break;
            case R.id.btn_delete:
                // Delete and upload both require at least one selected file; with none, only a
                // hint is shown.
                if (EmptyUtils.isEmpty(mSelectedList)) {
                    ToastHelper.showToast(R.string.tip_select_file);
                } else {
                    showDeleteDialog();
                }
                break;
            case R.id.btn_upload:
                if (EmptyUtils.isEmpty(mSelectedList)) {
                    ToastHelper.showToast(R.string.tip_select_file);
                } else {
                    // Upload first asks for a destination folder; the upload itself starts in
                    // onActivityResult.
                    Intent intent = new Intent(this, SelectDirActivity.class);
                    intent.putExtra("action", FileManageAction.UPLOAD);
                    startActivityForResult(intent, REQUEST_CODE_SET_PATH);
                }
                break;
            case R.id.tab_file_all:
                // Tab switches are ignored while the manage panel is visible, so the filter cannot
                // change under an active selection.
                if (!mManageLayout.isShown()) {
                    mFileType = LocalFileType.PRIVATE;
                    initEmptyView(R.string.txt_empty_wechat_all);
                    initTabView(mTypeAllBtn);
                }
                break;
            case R.id.tab_file_pic:
                if (!mManageLayout.isShown()) {
                    mFileType = LocalFileType.PICTURE;
                    initEmptyView(R.string.txt_empty_wechat_pic);
                    initTabView(mTypePicBtn);
                }
                break;
            case R.id.tab_file_video:
                if (!mManageLayout.isShown()) {
                    mFileType = LocalFileType.VIDEO;
                    initEmptyView(R.string.txt_empty_wechat_video);
                    initTabView(mTypeVideoBtn);
                }
                break;
            case R.id.tab_file_doc:
                if (!mManageLayout.isShown()) {
                    mFileType = LocalFileType.DOC;
                    initEmptyView(R.string.txt_empty_wechat_doc);
                    initTabView(mTypeDocBtn);
                }
                break;
            case R.id.tab_file_more:
                if (!mManageLayout.isShown()) {
                    mFileType = LocalFileType.OTHER;
                    initEmptyView(R.string.txt_empty_wechat_more);
                    initTabView(mTypeMoreBtn);
                }
                break;
        }
    }

    /**
     * 按钮切换
     */
    private void initTabView(Button typeBtn) {
        // The loading indicator shown here is dismissed only in the delayed runnable of
        // notifyRefreshComplete.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(R.string.loading, false);
            }
        });
        mTypeAllBtn.setSelected(false);
        mTypePicBtn.setSelected(false);
        mTypeVideoBtn.setSelected(false);
        mTypeDocBtn.setSelected(false);
        mTypeMoreBtn.setSelected(false);
        // Exactly one tab stays marked: all five are cleared, then the chosen one is set.
        typeBtn.setSelected(true);
        getFileList();

    }

    private void initEmptyView(int strId) {
        mEmptyLayout.setEmptyContent(strId);
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_wechat_all);
    }


    /**
     * Scan guard. It is false from the start of a scan until 350 ms after its result is handled.
     * Calls to getFileList made meanwhile are dropped, not queued.
     */
    private boolean requestEnd = true;// 是否结束请求

    private void getFileList() {
        if (requestEnd) {
            requestEnd = false;
            if (mScanFileThread != null) {
                // The type is pushed just before each scan, so the scan uses the tab that is
                // current at that moment.
                mScanFileThread.setFileType(mFileType);
                mScanFileThread.doScanFiles();// 启动扫描线程扫描
            }
        }
    }

    /**
     * Runs on the UI thread through mScanListener. Both pull indicators are stopped here whether
     * or not the list changed.
     */
    private void notifyRefreshComplete() {
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
        synchronized (mFileList) {
            if (!mFileList.isEmpty()) {
                mEmptyLayout.setVisibility(View.GONE);
                // Sorting happens in place before the adapter is notified, so positions used by
                // the click handlers match the sorted order.
                Collections.sort(mFileList, new FileTimeComparator());
            } else {
                mEmptyLayout.setVisibility(View.VISIBLE);
            }
            // Each completed scan closes select mode, which matches the selection that
            // mScanListener has just cleared.
            showSelectAndOperatePanel(false);
            // The Handler is bound to the current UI looper. After 350 ms, loading is dismissed,
            // rows are redrawn, requestEnd reopens scanning and the empty view is set again from
            // the list's current state.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    mListAdapter.notifyDataSetChanged();
                    requestEnd = true;
                    if (mFileList.isEmpty()) {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyLayout.setVisibility(View.GONE);
                    }

                }
            }, 350);

        }
    }

    public LocalFileListAdapter getFileAdapter() {
        return mListAdapter;
    }


    private void showSelectAndOperatePanel(boolean isShow) {
        // Opening clears any old selection; setMultiModel adds the pressed row afterwards. Closing
        // leaves mSelectedList as it is.
        if (isShow) {
            mSelectedList.clear();
            mTitleBackLayout.showSelectedView(true);
            mManageLayout.setVisibility(View.VISIBLE);
        } else {
            mTitleBackLayout.showSelectedView(false, false);
            mManageLayout.setVisibility(View.GONE);
        }
        mListAdapter.setSelectMode(isShow);
    }

    /**
     * 多选模式，显示操作功能界面
     */
    private void setMultiModel(boolean isMulti, int position) {
        // Does nothing if already in the requested mode, so a repeated entry cannot clear the
        // selection. The position is read only when entering, so the 0 passed when leaving is
        // never used.
        if (getFileAdapter().isSelectMode == isMulti) return;
        if (isMulti) {
            showSelectAndOperatePanel(true);
            mListAdapter.setSelectMode(true);
            // The position must index mFileList; the pressed row is the first selected entry.
            mSelectedList.add(mFileList.get(position));
            getFileAdapter().notifyDataSetChanged();
        } else {
            showSelectAndOperatePanel(false);
            mListAdapter.setSelectMode(false);
            getFileAdapter().notifyDataSetChanged();
        }
    }

    private void showDeleteDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.title_shift_delete)
                .content(R.string.tip_shift_delete)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        // Deletes every file in mSelectedList. On completion it shows success or
                        // the returned tip, then leaves select mode and rescans, whatever the
                        // outcome.
                        fileManageTask = new LocalFileManageTask(WeChatActivity.this, mSelectedList, FileManageAction.DELETE, null, new LocalFileManageTask.OnLocalFileManageListener() {
                            @Override
                            public void onStart(FileManageAction actionType) {
                                showLoading(R.string.deleting_file);
                            }

                            @Override
                            public void onComplete(boolean isDone, FileManageAction actionType, String tip) {
                                dismissLoading();
                                if (isDone) {
                                    ToastHelper.showToast(R.string.delete_file_success);
                                } else {
                                    ToastHelper.showToast(tip);
                                }
                                setMultiModel(false, 0);
                                getFileList();

                            }
                        });
                        fileManageTask.execute(0);
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 扫描文件回调
     */
    private ScanningDirThread.OnScanFileListener mScanListener = new ScanningDirThread.OnScanFileListener() {

        @Override
        public void onComplete(ArrayList<LocalFile> myFileList) {
            // The scan result is copied here; the shared lists are cleared and refilled on the UI
            // thread. The adapter is told only later, after the hop to the UI thread and the 350
            // ms delay in notifyRefreshComplete. Any earlier selection is dropped because the old
            // entries no longer exist.
            final ArrayList<LocalFile> result = new ArrayList<>(myFileList);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFileList.clear();
                    mSelectedList.clear();
                    mFileList.addAll(result);
                    notifyRefreshComplete();
                }
            });
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Upload runs only when the folder picker returns this request code with RESULT_OK; the
        // chosen folder comes from the "path" extra and replaces uploadPath.
        if (requestCode == REQUEST_CODE_SET_PATH && resultCode == Activity.RESULT_OK) {
            //设置了路径
            uploadPath = data.getStringExtra("path");
            doUpload();
        }
    }

    private void doUpload() {
        // When the task is added, the callback shows the confirmation, closes the manage panel and
        // leaves select mode.
        LocalFileManage localFileManage = new LocalFileManage(this, mRootView, new LocalFileManage.OnManageCallback() {
            @Override
            public void onComplete(boolean b, String str) {
                ToastHelper.showToast(R.string.tip_add_upload_task_success);
                showSelectAndOperatePanel(false);
                setMultiModel(false, 0);
                mTitleBackLayout.showSelectedView(false, false);
            }
        });
        localFileManage.setUploadPath(uploadPath);
        // Sends the current selection to uploadPath, always with the PRIVATE type, whatever tab is
        // active.
        localFileManage.manage(LocalFileType.PRIVATE, FileManageAction.UPLOAD, mSelectedList);
    }

}
