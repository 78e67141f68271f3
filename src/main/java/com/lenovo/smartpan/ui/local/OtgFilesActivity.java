/*
 * Browses the files on a USB mass-storage device attached to the phone and uploads selected
 * entries to a chosen server directory. USB attach, permission and removal events arrive through
 * EventBus, and onResume also checks for a disk. Together they decide whether UsbOtgManager's root
 * folder is usable. If it is, that folder becomes rootPath and curDir, and getUsbFileList refills
 * mFileList for the adapter. Taps open folders and Back climbs until rootPath; a long press or the
 * select button starts multi-select, which fills mSelectedList. Upload asks for a target in a tree
 * popup, copies the selection into the cache on a worker thread, then hands the copies to
 * LocalFileManage, while a background thread refreshes the transfer badge every 2 seconds during
 * resume.
 */
package com.lenovo.smartpan.ui.local;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.github.mjdev.libaums.fs.UsbFile;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Configs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.UsbFileListAdapter;
import com.lenovo.smartpan.model.baidu.AddTaskBean;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskListAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileManage;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.phone.otg.UsbOtgManager;
import com.lenovo.smartpan.model.phone.otg.UsbStatusChangeEvent;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.BadgeView;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.ServerFileTreeView;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OtgFilesActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "OtgFilesActivity";
    private TitleBackLayout mTitleLayout;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private UsbFileListAdapter mListAdapter;
    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    /**
     * Directory currently listed; it stays null until a disk root has been read, and Back and
     * refresh treat null as nothing to show.
     */
    private UsbFile curDir = null;

    /**
     * Absolute path of the disk's root folder; compared with the current directory to choose the
     * title, the empty text, and whether Back climbs or closes.
     */
    private String rootPath = null;
    public String curPath = null;
    private RelativeLayout mUploadLayout;
    private RelativeLayout mUploadLayoutReplace;
    public LocalFileType mFileType=LocalFileType.PRIVATE;
    private LoginSession mLoginSession;
    /**
     * mFileList and mSelectedList are passed to the adapter at creation; the code only clears and
     * refills these same objects before notifyDataSetChanged.
     */
    private ArrayList<UsbFile> mFileList = new ArrayList<>();
    private ArrayList<UsbFile> mSelectedList = new ArrayList<>();
    private RelativeLayout mPhoneUsbLayout;
    private UsbOtgManager usbOtgManager;
    /**
     * Set from the most recent disk read or USB event; listing and refresh paths do nothing while
     * it is false.
     */
    private boolean mOtgDiskOk=false;
    /**
     * Runs after LocalFileManage finishes the upload hand-off, whether or not it succeeded, and
     * reloads the current folder.
     */
    private LocalFileManage.OnManageCallback mFileManageCallback = new LocalFileManage.OnManageCallback() {
        @Override
        public void onComplete(boolean isSuccess, String msg) {
            autoPullToRefresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otg_disk_file);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
        EventBus.getDefault().register(this);
        // The manager registers the OTG disk receiver here, and onDestroy unregisters it.
        usbOtgManager=new UsbOtgManager();
        usbOtgManager.setContext(this);
        usbOtgManager.registerOtgDiskReceiver();
        initTransViews();
    }

    /**
     * MAIN thread mode is needed because the handler changes view visibility and notifies the
     * adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onNetworkChangeEvent(UsbStatusChangeEvent event) {
        // A connect event rereads the disk list. A permission grant opens the granted device and
        // marks the disk usable if read. Any other event counts as removal and empties the list.
        if(event.isConnected){
             mFileList.clear();
             mListAdapter.notifyDataSetChanged();
            mOtgDiskOk = usbOtgManager.redOtgDiskList();

        }else{
            if(event.isGetPermission){
                UsbDevice usbDevice = event.usbDevice;
                ToastHelper.showToast("手机USB设备权限已获取！");
                // Cleared before readDevice so that the check on the next line reflects this
                // device's read, not a folder left over from an earlier one.
                usbOtgManager.cFolder = null;
                usbOtgManager.readDevice(usbOtgManager.getUsbMass(usbDevice));
                mOtgDiskOk = usbOtgManager.cFolder != null;
            }else {
                mOtgDiskOk = false;
                mFileList.clear();
                mListAdapter.notifyDataSetChanged();
            }
        }
        // The listing is shown only when the flag is set and a root folder exists; otherwise the
        // empty layout replaces the list.
        boolean isOtgDisk = mOtgDiskOk&&usbOtgManager.cFolder!=null;
        if(isOtgDisk){
            mPhoneUsbLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
            // Each accepted event resets navigation to the disk root, dropping any subfolder the
            // user had opened.
            rootPath = usbOtgManager.cFolder.getAbsolutePath();
            curPath = rootPath;
            curDir = usbOtgManager.cFolder;
            getUsbFileList(usbOtgManager.cFolder);
        }else{
            mPhoneUsbLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        usbOtgManager.unRegisterOtgDiskReceiver();
        mFileList.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badge thread runs only while resumed; onPause stops it and the next onResume creates
        // a new one.
        startRefreshUIThread();
        // The disk is reread on every resume, so a device plugged in or removed while the screen
        // was hidden is picked up, and browsing restarts at the root.
        mOtgDiskOk = usbOtgManager.redOtgDiskList();
        mPhoneUsbLayout.setVisibility(mOtgDiskOk?View.VISIBLE:View.GONE);
        mEmptyLayout.setVisibility(mOtgDiskOk?View.GONE:View.VISIBLE);
        if(usbOtgManager.cFolder!=null&&mOtgDiskOk){
            rootPath = usbOtgManager.cFolder.getAbsolutePath();
            curPath = rootPath;
            curDir = usbOtgManager.cFolder;
            getUsbFileList(usbOtgManager.cFolder);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRefreshUIThread();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        LinearLayout mUploadView;

        initTitleLayout();
        initEmptyLayout();
        initAdapter();

        // Both bottom bars start hidden and appear only in multi-select mode.
        mUploadLayout = $(R.id.layout_bottom, View.GONE);
        mUploadLayoutReplace = $(R.id.layout_bottom_replace, View.GONE);

        mUploadView = $(R.id.layout_upload, this);

        // mOtgDiskOk is still false at this point, so this entry starts hidden until onResume or a
        // USB event finds a disk.
        mPhoneUsbLayout = $(R.id.layout_phone_usb_exist, mOtgDiskOk?View.VISIBLE:View.GONE);
        mPhoneUsbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping this entry jumps back to the disk root from any subfolder.
                if(usbOtgManager.cFolder!=null&&mOtgDiskOk){
                    rootPath = usbOtgManager.cFolder.getAbsolutePath();
                    curPath = rootPath;
                    curDir = usbOtgManager.cFolder;
                    getUsbFileList(usbOtgManager.cFolder);
                }
            }
        });
        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // After 300 ms this leaves multi-select and rereads the current folder;
                // getUsbFileList then stops the header's refresh indicator.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        if (curDir != null&&mOtgDiskOk)
                            getUsbFileList(curDir);
                    }
                }, 300);
            }
        });
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView footerView) {
                // A folder is always read whole, so a load-more pull just rereads it and reports
                // that everything is loaded.
                footerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                         setMultiModel(false, 0);
                        if (curDir != null&&mOtgDiskOk)
                            getUsbFileList(curDir);
                        ToastHelper.showToast(R.string.all_loaded);
                        mRefreshFooterView.stopLoad();
                    }
                }, 300);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int x = view.getId();
        if (x == R.id.layout_upload) {
            showOneOSTreeView();
        }
    }

    /**
     * 选择OneOS目标目录，上传手机USB设备中选中的文件(夹)
     */
    private void showOneOSTreeView() {
        ServerFileTreeView serverFileTreeView = new ServerFileTreeView(this, mLoginSession, true);
        serverFileTreeView.showPopupCenter(mTitleLayout);
        // The upload starts only from this paste callback, which receives the chosen server path.
        serverFileTreeView.setOnPasteListener(new ServerFileTreeView.OnPasteFileListener() {
            @Override
            public void onPaste(String tarPath) {
                Log.d(TAG, "onPaste: tarPath is " + tarPath);
                ArrayList<AddTaskBean> addTasks=new ArrayList<>();
                // An empty selection does nothing. Otherwise each entry becomes a task record with
                // its modification time as text, its path, its length, and type 1 for a folder or
                // 0 for a file.
                if (!mSelectedList.isEmpty()) {
                    for (UsbFile file : mSelectedList) {
                        String time = file.lastModified() + "";
                        String filePath = file.getAbsolutePath();
                        long fileSize = file.getLength();
                        int fileType = file.isDirectory() ? 1 : 0;
                        addTasks.add(new AddTaskBean(time, filePath, fileSize, fileType));
                    }
                    uploadToOneOS(addTasks,tarPath);
                }
            }
        });
    }

    /**
     * Returns without a login session and shows a toast when no tasks were built; otherwise the
     * copy and upload run as below.
     */
    private void uploadToOneOS(ArrayList<AddTaskBean> uploadTasks,String path) {
        if (LoginManage.getInstance().getLoginSession() == null)
            return;
        if (EmptyUtils.isEmpty(uploadTasks)) {
            ToastHelper.showToast(R.string.baidupan_upload_tips);
            return;
        }
        // The stick's files are copied to the app cache, then queued like phone files.
        final ArrayList<UsbFile> usbFiles = new ArrayList<>(mSelectedList);
        // Copies land flat in an otg folder inside the app cache, named after each entry; for
        // example, a selected folder Photos becomes cache/otg/Photos.
        final File cacheDir = new File(getCacheDir(), "otg");
        new Thread() {
            @Override
            public void run() {
                final ArrayList<LocalFile> copies = new ArrayList<>();
                final ArrayList<String> failed = new ArrayList<>();
                cacheDir.mkdirs();
                for (UsbFile usbFile : usbFiles) {
                    String dst = cacheDir.getAbsolutePath() + File.separator + usbFile.getName();
                    try {
                        // Folders go through UsbOtgManager.copy and files through CopySdcardFile.
                        // A false return or any thrown error adds the name to the failure list, so
                        // one bad entry does not stop the rest.
                        if (usbFile.isDirectory() ? UsbOtgManager.copy(usbFile, dst) : UsbOtgManager.CopySdcardFile(usbFile, dst)) {
                            copies.add(new LocalFile(new File(dst)));
                        } else {
                            failed.add(usbFile.getName());
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "Copy USB file failed: " + usbFile.getName(), e);
                        failed.add(usbFile.getName());
                    }
                }
                // Toasts and the upload hand-off run on the UI thread. Failures are reported
                // first, and if nothing was copied, nothing is uploaded.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!failed.isEmpty()) {
                            ToastHelper.showToast("以下文件复制失败：" + failed);
                        }
                        if (copies.isEmpty()) {
                            return;
                        }
                        LocalFileManage fileManage = new LocalFileManage(OtgFilesActivity.this, mTitleLayout, mFileManageCallback);
                        fileManage.setUploadPath(path);
                        // The cached copies are uploaded as ordinary private phone files to the
                        // chosen path; mFileManageCallback then reloads the listing.
                        fileManage.manage(LocalFileType.PRIVATE, FileManageAction.DIRECTUPLOAD, copies);
                    }
                });
            }
        }.start();
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle("手机USB设备");
        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setOnClickBack(this);
        // The transfer button opens the transfer screen, whose task count the badge shows.
        mTitleLayout.addTransClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTransActivity();
            }
        });
        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isSelectAll) {
                doAll(isSelectAll);
            }

            // Dismissing the select bar clears the selection and hides the bottom bars and
            // checkboxes.
            @Override
            public void onDismiss() {
                doAll(false);
                showSelectedView(false);
            }
        });
    }

    /**
     * 初始化空布局
     */
    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_phone_usb);
        mEmptyLayout.setVisibility(mOtgDiskOk?View.GONE:View.VISIBLE);
    }

    /**
     * 初始化RecycleView的Adapter
     */
    private void initAdapter() {
        mListAdapter = new UsbFileListAdapter(this,true, mFileList, mSelectedList);
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mRecyclerView.setAdapter(mListAdapter);
        mListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                UsbFileListAdapter adapter1 = getFileAdapter();
                // In select mode a tap toggles the row: the checkbox state before the toggle
                // decides whether the entry leaves or joins mSelectedList, then the counts in the
                // title bar are updated.
                if (adapter1.isSelectMode) {
                    CheckBox checkBox = $(view, R.id.cb_select);
                    UsbFile selectFile = mFileList.get(position);
                    if (checkBox.isChecked()) {
                        mSelectedList.remove(selectFile);
                    } else {
                        mSelectedList.add(selectFile);
                    }
                    checkBox.toggle();
                    updateSelectPosition();
                    adapter1.notifyDataSetChanged();
                    updateSelectAndManagePanel();
                } else {
                    UsbFile localFile = mFileList.get(position);
                    // A folder tap makes that folder current and reloads it after 350 ms, which
                    // also leaves select mode; files cannot be opened.
                    if (localFile.isDirectory()) {
                        curDir = localFile;
                        curPath=curDir.getAbsolutePath();
                        updateTitle(localFile.getName());
                        autoPullToRefresh();
                    } else {
                            ToastHelper.showToast("暂不支持打开手机USB设备文件");
                    }
                }
            }
        });
        mListAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                UsbFileListAdapter adapter1 = getFileAdapter();
                // Outside select mode, a long press starts it with the pressed row as the first
                // selection; inside select mode it toggles the row like a tap.
                if (!adapter1.isSelectMode) {
                    setMultiModel(true, position);
                    updateSelectAndManagePanel();
                } else {
                    CheckBox checkBox = $(view, R.id.cb_select);
                    UsbFile selectFile = mFileList.get(position);
                    if (checkBox.isChecked()) {
                        mSelectedList.remove(selectFile);
                    } else {
                        mSelectedList.add(selectFile);
                    }
                    checkBox.toggle();
                    updateSelectPosition();
                    adapter1.notifyDataSetChanged();
                    updateSelectAndManagePanel();
                }
                return true;
            }
        });
        mListAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the row's select button is handled, with the same start-or-toggle rules as
                // a long press.
                if (view.getId() == R.id.ibtn_select) {
                    UsbFileListAdapter adapter2 = mListAdapter;
                    if (!adapter2.isSelectMode) {
                        setMultiModel(true, position);
                        updateSelectAndManagePanel();
                    } else {
                        CheckBox checkBox = $(view, R.id.cb_select);
                        UsbFile selectFile = mFileList.get(position);
                        if (checkBox.isChecked()) {
                            mSelectedList.remove(selectFile);
                        } else {
                            mSelectedList.add(selectFile);
                        }
                        checkBox.toggle();
                        adapter2.notifyDataSetChanged();
                        updateSelectAndManagePanel();
                    }
                }
            }
        });

    }

    /**
     * 全选/取消全选
     */
    public void doAll(boolean doAll) {
        // Clearing first keeps duplicates out when select-all is pressed twice; for example, 12
        // listed entries give a count of 12 of 12, and deselect gives 0 of 12.
        mSelectedList.clear();
        if (doAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike showSelectAndOperatePanel, hiding here leaves mSelectedList alone; callers clear it
     * themselves, as onDismiss does through doAll(false).
     */
    public void showSelectedView(boolean show) {
        if (show) {
            mTitleLayout.showSelectedView(true);
            mUploadLayout.setVisibility(View.VISIBLE);
        } else {
            mTitleLayout.showSelectedView(false, false);
            mUploadLayout.setVisibility(View.GONE);
            mUploadLayoutReplace.setVisibility(View.GONE);
        }
        mListAdapter.setSelectMode(show);
    }
    

    /**自动下拉刷新*/
    private void autoPullToRefresh() {
        // Handler() binds to the calling thread's looper, so a call from UI code posts to the main
        // thread. After 350 ms it leaves select mode and rereads curDir if a disk is usable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setMultiModel(false, 0);
                if (curDir != null&&mOtgDiskOk)
                    getUsbFileList(curDir);
            }
        }, 350);
    }

    public UsbFileListAdapter getFileAdapter() {
        return mListAdapter;
    }

    private void updateSelectPosition() {
        updateManageView();
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    private void updateManageView() {
        updateSelectAndManagePanel();
    }

    private void getUsbFileList(UsbFile parentDir) {
        // At the root the title resets and the empty text refers to the USB device; deeper folders
        // use the generic empty-folder text.
        if(parentDir.getAbsolutePath() .equals(rootPath)){
            mEmptyLayout.setEmptyContent(R.string.txt_empty_phone_usb);
            mTitleLayout.setTitle("手机USB设备");
        }else{
            mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
        }
        // The list is cleared before reading, so a read error leaves it empty and the empty layout
        // appears.
        mFileList.clear();
        try {
            UsbFile[] localFiles = parentDir.listFiles();
            if (localFiles.length > 0) {
                Collections.addAll(mFileList, localFiles);
                // 去掉隐藏文件
                for (int i = 0; i < mFileList.size(); i++) {
                    if (mFileList.get(i).getName().startsWith(".")) {
                        mFileList.remove(mFileList.get(i));
                        // Stepping the index back after a removal rechecks the entry that shifted
                        // into this slot, so two dot-entries in a row are both removed.
                        i--;
                    }
                }
                // 文件夹排在文件前面
                Collections.sort(mFileList, new Comparator<UsbFile>() {
                    @Override
                    public int compare(UsbFile file, UsbFile t1) {
                        // Folders map to -1 and files to 1. A folder against a file gives -1 - 1 =
                        // -2 and sorts the folder first; the reverse gives 2, and two of the same
                        // kind give 0. Collections.sort is stable, so entries of one kind keep the
                        // order listFiles returned.
                        int tag = BigDecimal.valueOf(file.isDirectory() ? -1 : 1)
                                .subtract(BigDecimal.valueOf(t1.isDirectory() ? -1 : 1))
                                .compareTo(BigDecimal.ZERO);
                        if (tag > 0)
                            return 1;
                        if (tag < 0)
                            return -1;
                        return 0;
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        notifyRefreshComplete();
    }

    /**
     * Ends every listing pass: it stops both pull indicators, refreshes the adapter, and swaps the
     * list for the empty layout when nothing remains to show.
     */
    private void notifyRefreshComplete() {
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
        mListAdapter.notifyDataSetChanged();
        if (mFileList.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示选择和操作面板
     */
    private void showSelectAndOperatePanel(boolean show) {
        if (show) {
            mUploadLayout.setVisibility(View.VISIBLE);
        } else {
            mUploadLayout.setVisibility(View.GONE);
            mUploadLayoutReplace.setVisibility(View.GONE);
            // Hiding also clears mSelectedList, so leaving select mode never carries a stale
            // selection into the next one.
            mSelectedList.clear();
        }
        showSelectBar(show);
        mListAdapter.setSelectMode(show);
    }

    /**
     * 更新选择和操作面板显示
     */
    private void updateSelectAndManagePanel() {
        // Pushes the total and selected counts to the title bar, for example 3 of 10.
        updateSelectBar(mFileList.size(), mSelectedList.size());
    }


    /**
     * 设置是否为多选模式
     *
     * @return true 设置成功 false 未改变模式
     */
    private boolean setMultiModel(boolean select, int position) {
        // 检测是否已经改变模式
        if (getFileAdapter().isSelectMode == select)
            return false;
        // Starting select mode needs a valid position because that row becomes the first
        // selection; leaving ignores position, so callers pass 0.
        if (select) {
            updateSelectAndManagePanel();
            showSelectAndOperatePanel(true);

            mListAdapter.setSelectMode(true);
            mSelectedList.add(mFileList.get(position));
            getFileAdapter().notifyDataSetChanged();

        } else {
            showSelectAndOperatePanel(false);
            mListAdapter.setSelectMode(false);
            getFileAdapter().notifyDataSetChanged();
        }
        return true;
    }

    public void updateTitle(String nowFolder) {
        mTitleLayout.setTitle(nowFolder);

    }

    /**
     * 监听系统返回键
     */
    @Override
    public void onBackPressed() {
        // Back unwinds in order: first the select bar, then select mode, then one folder level.
        // The screen closes only at the root or when no disk folder is set.
        if (mTitleLayout.isSelectView()) {
            mTitleLayout.showSelectedView(false, true);
            mSelectedList.clear();
        } else if (getFileAdapter().isSelectMode) {
            showSelectAndOperatePanel(false);
        } else if (!tryBackToParentDir()) {
            finish();
        }
    }

    /**
     * 当前目录非USB设备根目录，则返回上一层
     */
    private boolean tryBackToParentDir() {
        Log.d(TAG, "=====Current Path: " + curPath + "========");
        // Null means no disk folder was ever listed, so Back closes the screen.
        if(curDir == null) return false ;
        if (!curDir.getAbsolutePath().equals(rootPath)) {
            directBackParentDir(curDir);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 直接返回当前目录上一层
     */
    private void directBackParentDir(UsbFile file) {
        // Moves one level up through the device file's own parent link, then reloads after 350 ms.
        curDir=file.getParent();
        curPath = curDir.getAbsolutePath();
        // The title becomes the last path segment, so a curPath of /Music/Live gives Live, or the
        // fixed device title when the parent is the root.
        updateTitle(curPath.equals(rootPath) ? "手机USB设备" : curPath.split("/")[curPath.split("/").length - 1]);
        autoPullToRefresh();
    }

    /**
     * Drops one trailing separator, then keeps everything up to and including the last one: /a/b/
     * becomes /a/b, which returns /a/.
     */
    private String getParentPath(String path) {
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }

    public void showSelectBar(boolean visible) {
        mTitleLayout.showSelectedView(visible, false);
    }

    public void updateSelectBar(int all, int selectCount) {
        mTitleLayout.updateCount(all, selectCount);
    }

    private BadgeView mTransferBadgeView;

    /**
     * The badge attaches to the title's transfer icon, starts at 0 and hidden, and
     * refreshTransferList shows it later.
     */
    private void initTransViews() {
        ImageView mImgTransfer = $(R.id.ibtn_title_trans);
        mTransferBadgeView = new BadgeView(this);
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        mTransferBadgeView.setTargetView(mImgTransfer);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    /**
     * Created on the main thread along with this activity, so messages from UIThread are handled
     * where the badge views may be touched.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OtgFilesActivity.MSG_REFRESH_UI:
                    refreshTransferList();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    private static final int MSG_REFRESH_UI = 10;//更新传输任务数角标

    /**
     * Posts MSG_REFRESH_UI about every 2 seconds until stopped; the pause and stop flags are
     * checked at the top of each loop pass.
     */
    public class UIThread extends Thread {
        private boolean stop = false;

        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                // While paused, the thread waits on its own monitor before sending anything;
                // resumeThread clears the flag and notifies it.
                if (pause) {
                    //当别的线程调用暂停线程的方法,pause会置true,这样就使得线程暂停
                    try {
                        synchronized (this) {
                            //wait()会使线程进入Object对象的等待队列,等待notify()唤醒,而且wait()方法会释放同步锁
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Message msg = new Message();
                    msg.what = OtgFilesActivity.MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    // stopThread interrupts this sleep; the exception is caught below, and the
                    // loop then sees stop and ends.
                    Thread.sleep(2000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //恢复线程的方法
        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                notify();//唤醒调用wait()而等待的线程
            }

        }

        //暂停线程的方法
        public void pauseThread() {
            pause = true;
        }

        //停止线程的方法,调用this.interrupt()打断正在进行的wait()或sleep()
        public void stopThread() {
            stop = true;
            this.interrupt();

        }
    }

    private UIThread mThread = null;

    private void startRefreshUIThread() {
        // A live thread is reused; once stopRefreshUIThread sets the field to null, the next call
        // starts a fresh one.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void pauseRefreshUIThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * These counts are summed for the badge; otherTransformCount is written by the listener in
     * getOtherTaskList.
     */
    private int uploadCount = 0;
    private int downloadCount = 0;
    private int otherTransformCount = 0;

    private synchronized void refreshTransferList() {

        OneSpaceService mService = MyApplication.getService();
        // Nothing changes until the transfer service and its upload list exist. The other-task
        // count is requested only when Configs.TASK_COUNT_ENABLE is set; otherwise its last value,
        // 0 at start, is added.
        if (mService != null && mService.getUploadList() != null) {
            if(Configs.TASK_COUNT_ENABLE){
                getOtherTaskList();
            }
            downloadCount = mService.getDownloadList().size();
            uploadCount = mService.getUploadList().size();
            //正在下载、上传及其他传输任务的总数
            int count = uploadCount + downloadCount+otherTransformCount;
            // For example, 3 uploads, 2 downloads and 0 other tasks show 5; a total of 120 shows
            // 99+; a total of 0 hides the badge.
            if (count > 0) {
                if (count > 99) mTransferBadgeView.setText("99+");
                else mTransferBadgeView.setText(String.valueOf(count));
                mTransferBadgeView.setVisibility(View.VISIBLE);
            } else {
                mTransferBadgeView.setVisibility(View.GONE);
            }
        }
    }
    private void getOtherTaskList() {
        if (mLoginSession == null)
            return;
        // A new request object is made on each tick; success stores the reported total and failure
        // resets it to 0.
        OneOSTaskListAPI taskListAPI = new OneOSTaskListAPI(mLoginSession);
        taskListAPI.setOnTaskLisListener(new OneOSTaskListAPI.OnTaskLisListener() {
            @Override
            public void onStart(String requestTag) {

            }

            @Override
            public void onSuccess(String requestTag, int totalCount, List<OtherTransferElement> otherTransferElements) {
                otherTransformCount = totalCount;

            }

            @Override
            public void onFailure(String requestTag, int error_code, String msg) {
                otherTransformCount = 0;
            }
        });
        taskListAPI.getCount(2);
    }
}
