/*
 * Lets the user pick local files and upload them to a chosen destination path. In PRIVATE mode it
 * browses folders starting from the phone's storage roots, with curDir null meaning the list of
 * roots; other file types are loaded by a LocalSortTask as a flat list. mFileList holds the
 * current rows and mSelectedList the chosen files, and both are handed to the adapter, so changes
 * show after notifyDataSetChanged. Directory clicks and back presses change curDir and then start
 * a pull-to-refresh, whose listener reloads the list. The upload button passes the selection and
 * uploadPath to LocalFileManage and closes the screen when it reports completion.
 */
package com.lenovo.smartpan.ui.local;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.partition.Partition;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.adapter.LocalFileUploadAdapter;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileManage;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.phone.LocalSortTask;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.cloud.SelectDirActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.SDCardUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadFileActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = UploadFileActivity.class.getSimpleName();

    /**
     * Checked together with RESULT_OK in onActivityResult before the returned "path" extra is
     * read.
     */
    private final int REQUEST_CODE_SET_PATH = 1; // 跳转设置路径activity的requestCode

    private RecyclerView mRecyclerView;
    private LocalFileUploadAdapter mFileDBAdapter;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private EmptyLayout mEmptyLayout;

    private TextView mDirNameTv, mTitleTv;
    private TextView mSelectTv;
    private Button mUploadPathBtn, mUploadBtn;

    /**
     * The adapter is built with this list and mSelectedList, so the code clears and refills them
     * in place instead of assigning new lists.
     */
    private ArrayList<LocalFile> mFileList = new ArrayList<>();
    private ArrayList<LocalFile> mSelectedList = new ArrayList<>();
    private boolean isListShown = true;
    /**
     * Replaced in initViews by the "fileType" extra; only PRIVATE enables folder browsing, back
     * navigation and the files-only selection rule.
     */
    public LocalFileType mFileType = LocalFileType.PRIVATE;
    /**
     * Stays "/" unless a non-empty "dirPath" extra arrives or SelectDirActivity returns a path.
     */
    private String uploadPath = "/"; // 选择的路径
    /**
     * Recomputed by updateSelectAndManagePanel and read by the txt_select toggle to decide between
     * clearing and filling the selection.
     */
    private boolean isSelectAll = false;

    /**
     * Null means the root listing built from mSDCardList; otherwise getFileList lists this
     * folder's children.
     */
    private File curDir = null;
    private ArrayList<File> mSDCardList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_file_db);
        initViews();

        // 获取手机存储
        mSDCardList = SDCardUtils.getSDCardList();
        // mSDCardList must be filled first, because in PRIVATE mode with curDir null the first
        // listing is built from it.
        getSortFileList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The USB receiver is registered here and unregistered in onPause, so it only listens
        // while the screen is in the foreground.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unReisterReceiver();
    }

    @Override
    public void onBackPressed() {
        // In PRIVATE mode inside a folder, back moves up one level instead of closing; at the root
        // listing it falls through to the default behaviour.
        if (mFileType == LocalFileType.PRIVATE) {
            if (tryBackToParentDir()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_upload:
                // An empty selection only shows a hint and starts no upload.
                if (mSelectedList.size() == 0) {
                    ToastHelper.showToast(getString(R.string.tip_select_file));
                    return;
                }

                // The callback finishes the activity whatever the success flag or message.
                LocalFileManage manager = new LocalFileManage(this, mDirNameTv, new LocalFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean success, String msg) {
                        finish();
                    }
                });
                manager.setUploadPath(uploadPath);
                manager.manage(LocalFileType.PRIVATE, FileManageAction.UPLOAD, mSelectedList);
                break;
            case R.id.btn_upload_path:
                Intent intent = new Intent(this, SelectDirActivity.class);
                intent.putExtra("action", FileManageAction.UPLOAD);
                intent.putExtra("curpath", uploadPath);
                startActivityForResult(intent, REQUEST_CODE_SET_PATH);
                break;
            case R.id.txt_cancel:
                finish();
                break;
            case R.id.txt_select:
                // Example in PRIVATE mode with 2 folders and 3 files: select all adds the 3 files,
                // then the panel counts 3 selectable, 3 selected, and switches the label to select
                // none.
                if (isSelectAll) {
                    mSelectedList.clear();
                } else {
                    mSelectedList.clear();
                    if (mFileType == LocalFileType.PRIVATE) {
                        for (LocalFile f : mFileList) {
                            if (!f.isDirectory()) {
                                mSelectedList.add(f);
                            }
                        }
                    } else {
                        mSelectedList.addAll(mFileList);
                    }
                }
                mFileDBAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SET_PATH && resultCode == Activity.RESULT_OK) {
            // changeDirPath stores the path again and refreshes the destination button text.
            uploadPath = data.getStringExtra("path");
            changeDirPath(uploadPath);
        }
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is absent the cast yields null, and initEmptyLayout falls through to
            // its default image and text.
            mFileType = (LocalFileType) intent.getSerializableExtra("fileType");
            String dirPath = intent.getStringExtra("dirPath");
            if (!EmptyUtils.isEmpty(dirPath)) {
                uploadPath = dirPath;
            }
        }

        // Runs after the extras are read because the empty image and text depend on mFileType.
        initEmptyLayout();
        initAdapter();

        mDirNameTv = ((TextView) $(R.id.txt_dir_name));
        TextView cancelTv = ((TextView) $(R.id.txt_cancel, this));
        mSelectTv = ((TextView) $(R.id.txt_select, this));
        mUploadBtn = (Button) $(R.id.btn_upload, this);
        mUploadPathBtn = (Button) $(R.id.btn_upload_path, this);

        // Must come after mUploadPathBtn is found, since changeDirPath sets that button's text.
        changeDirPath(uploadPath);

        // Bound to the same view as mDirNameTv, so updateTitle changes the text of that one view.
        mTitleTv = ((TextView) $(R.id.txt_dir_name));
        ((TextView) $(R.id.txt_title, View.VISIBLE)).setText(getString(R.string.title_select_file));
    }

    /**
     * Starts hidden; notifyRefreshComplete shows it whenever mFileList ends up empty.
     */
    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        if (mFileType == LocalFileType.AUDIO) {
            mEmptyLayout.setEmptyImage(R.drawable.empty_audio);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_audio, R.string.info_empty_audio);
        } else if (mFileType == LocalFileType.VIDEO) {
            mEmptyLayout.setEmptyImage(R.drawable.empty_video);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_video);
        } else if (mFileType == LocalFileType.DOC) {
            mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_doc, R.string.info_empty_doc);
        } else {
            mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
        }
    }

    private void initAdapter() {
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // This refresh is the single reload path: folder clicks and back navigation call
        // autoPullToRefresh, which starts it, and after 300 ms the list is fetched again.
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        getSortFileList();
                    }
                }, 300);
            }

        });

        mRefreshFooterView = $(R.id.pull_load_more_footer);
        // There is no paging, so every load-more just reports that everything is loaded and stops
        // the footer.
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView baseRefreshFooterView) {
                baseRefreshFooterView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.showToast(R.string.all_loaded);
                        mRefreshFooterView.stopLoad();
                    }
                }, 300);
            }
        });

        mRecyclerView = (RecyclerView) $(R.id.recycler_view);
        mFileDBAdapter = new LocalFileUploadAdapter(R.layout.item_listview_filelist, mFileList, mSelectedList, isListShown);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mRecyclerView.setAdapter(mFileDBAdapter);
        mFileDBAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                // Item clicks keep the adapter in select mode whether a folder or a file is
                // tapped.
                mFileDBAdapter.setSelectMode(true);

                // A folder replaces curDir and the title, and the refresh then relists it; a file
                // toggles its membership in mSelectedList based on the row checkbox state.
                LocalFile f = mFileList.get(position);
                if (f.isDirectory()) {
                    curDir = f.getFile();
                    updateTitle(f.getName());
                    autoPullToRefresh();
                } else {
                    CheckBox cb = $(view, R.id.cb_select);

                    if (cb.isChecked()) {
                        mSelectedList.remove(f);
                    } else {
                        mSelectedList.add(f);
                    }

                    mFileDBAdapter.notifyDataSetChanged();
                    updateSelectAndManagePanel();
                }

            }
        });
    }

    /**
     * The button label is the upload-to prefix followed by the formatted path.
     */
    public void changeDirPath(String path) {
        uploadPath = path;
        mUploadPathBtn.setText(getResources().getString(R.string.btn_upload_to) + FileUtils.formatPath(path));
    }

    private void updateTitle(String dirName) {
        mTitleTv.setText(dirName);
    }

    /**
     * The selection is cleared on every reload because the previous rows may no longer exist; both
     * refresh animations are stopped and the panel is updated so the upload count drops to 0.
     */
    private void notifyRefreshComplete() {
        mSelectedList.clear();
        mFileDBAdapter.setSelectMode(true);
        mFileDBAdapter.notifyDataSetChanged();
        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }

        mRefreshHeaderView.stopRefresh();
        mRefreshFooterView.stopLoad();
        updateSelectAndManagePanel();
    }

    /*-------------------- 顶部操作，及顶部操作列表状态 --------------------*/
    private void updateSelectAndManagePanel() {
        // In PRIVATE mode only files can be selected, so directories are left out of the count.
        int selectableCount = mFileList.size();
        // Example: 2 folders and 3 files give selectableCount 3 in PRIVATE mode, while other types
        // count every row.
        if (mFileType == LocalFileType.PRIVATE) {
            selectableCount = 0;
            for (LocalFile f : mFileList) {
                if (!f.isDirectory()) {
                    selectableCount++;
                }
            }
        }
        // The size check keeps a list with nothing selectable from counting as fully selected
        // (0 == 0), which would switch the label to "select none".
        if (selectableCount > 0 && mSelectedList.size() == selectableCount) {
            mSelectTv.setText(R.string.panel_select_none);
            isSelectAll = true;
        } else {
            mSelectTv.setText(R.string.panel_select_all);
            isSelectAll = false;
        }

        // 更新上传按钮上的已选数量
        mUploadBtn.setText(String.format(getString(R.string.upload_format_selected), mSelectedList.size()));
    }

    /**
     * Returns false without changes when the adapter's isSelectMode already equals modelMulti,
     * otherwise true; the multi branch reads mFileList at position, so position must be a valid
     * index, while the refresh passes false with 0.
     */
    private boolean setMultiModel(boolean modelMulti, int position) {
        if (mFileDBAdapter.isSelectMode == modelMulti) {
            return false;
        }

        if (modelMulti) {
            updateSelectAndManagePanel();
            mFileDBAdapter.setSelectMode(true);
            mSelectedList.add(mFileList.get(position));
            mFileDBAdapter.notifyDataSetChanged();
            return true;
        } else {
            mFileDBAdapter.setSelectMode(true);
            mFileDBAdapter.notifyDataSetChanged();
            return true;
        }
    }

    /*--------------------获取文件列表--------------------*/
    private void getSortFileList() {
        // PRIVATE listings are read directly from the file system in this call; other types load
        // in LocalSortTask behind a loading dialog, and its onComplete replaces mFileList and
        // finishes the refresh.
        if (mFileType == LocalFileType.PRIVATE) {
            getFileList(curDir);
        } else {
            LocalSortTask localSortTask = new LocalSortTask(this, mFileType, null, new LocalSortTask.onLocalSortListener() {
                @Override
                public void onStart(LocalFileType fileType) {
                    // 显示加载框
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onComplete(LocalFileType filesType, List<LocalFile> fileList, List<String> dirList) {
                    mFileList.clear();
                    mFileList.addAll(fileList);
                    notifyRefreshComplete();
                    // 取消加载框
                    dismissLoading();
                }
            });
            localSortTask.execute(0);
        }
    }

    /**
     * The parameter shadows the field of the same name. Hidden entries are filtered out, and
     * entries keep whatever order listFiles returns.
     */
    private void getFileList(File curDir) {
        mFileList.clear();
        if (curDir == null) { // 显示本地的存储
            for (File f : mSDCardList) {
                mFileList.add(new LocalFile(f));
            }
            notifyRefreshComplete();
        } else {
            // 列出当前目录下的非隐藏文件
            File[] childFile = curDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !pathname.isHidden();
                }
            });

            // listFiles returns null when the folder cannot be listed, which leaves the list empty
            // so the empty layout shows.
            if (childFile != null) {
                for (File f : Arrays.asList(childFile)) {
                    LocalFile localFile = new LocalFile(f);
                    mFileList.add(localFile);
                }
            }
            notifyRefreshComplete();
        }
    }

    /**
     * File.equals compares paths, so leaving a storage root returns to the root listing. Example
     * with root /storage/emulated/0: from /storage/emulated/0/DCIM back goes to the root folder
     * titled "0", and a second back, now equal to the root, sets curDir to null.
     */
    private void backToParentDir(File curDir) {
        for (File f : mSDCardList) {
            if (curDir.equals(f)) {
                this.curDir = null;
                updateTitle(getString(R.string.app_name));
                autoPullToRefresh();
                return;
            }
        }
        this.curDir = curDir.getParentFile();
        updateTitle(this.curDir.getName());
        autoPullToRefresh();
    }

    /**
     * Returns true only when it consumed the back press by moving up a level.
     */
    private boolean tryBackToParentDir() {
        if (mFileType == LocalFileType.PRIVATE) {
            if (curDir != null) {
                backToParentDir(curDir);
                return true;
            }
        }
        return false;
    }

    /**
     * The refresh is started after 350 ms through a Handler created on the calling thread's
     * looper, so this must be called from a thread that has one, such as the UI thread.
     */
    private void autoPullToRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefreshHeaderView.startRefresh();
            }
        }, 350);
    }

    /**
     * 获取usb插入手机后，手机中的U盘文件
     */
    private void getUsbFiles() {
        // For each mass-storage device, init failures are printed and the loop still goes on to
        // the permission check; devices without permission get a request whose reply is broadcast
        // with ACTION_USB_PERMISSION.
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(MyApplication.getAppContext());
        UsbManager usbManager = (UsbManager) MyApplication.getAppContext().getSystemService(Context.USB_SERVICE);
        for (UsbMassStorageDevice device : devices) {
            try {
                device.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (usbManager.hasPermission(device.getUsbDevice())) {
                readDevice(device);
            } else {
                PendingIntent pi = PendingIntent.getBroadcast(MyApplication.getAppContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
                usbManager.requestPermission(device.getUsbDevice(), pi);
            }
        }
    }

    /**
     * The same action string is used for the permission PendingIntent and the permission filter,
     * so the reply reaches UDiskMountedReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    public void registerReceiver() {
        IntentFilter filter=new IntentFilter();
        //当U盘设备插入时，系统会自动发送android.hardware.usb.action.USB_DEVICE_ATTACHED时间
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        //同理，当U盘设备拔出时发送action是android.hardware.usb.action.USB_DEVICE_DETACHED时间
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The same receiver is registered twice, once for attach and detach events and once for
        // the permission reply.
        registerReceiver(UDiskMountedReceiver, filter);

        IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(UDiskMountedReceiver, permissionFilter);
        Log.e("ReadUDisk", "registerReceiver: ");
    }

    public void unReisterReceiver() {
        if (UDiskMountedReceiver != null) {
            unregisterReceiver(UDiskMountedReceiver);
        }
    }

    private BroadcastReceiver UDiskMountedReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each of the three handled actions only writes a log line; no list is reloaded here.
            String action = intent.getAction();
            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    Log.d(TAG, "usb设备插入=-=-=-=");
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    Log.d(TAG, "usb设备拔出=-=-=-=");
                    break;
                case ACTION_USB_PERMISSION:
                    Log.d(TAG, "获取usb权限=-=-=-=");
                }
        }

    };

    /**
     * 解析U盘中文件
     * @param device lib库usb设备类型
     */
    private void readDevice(UsbMassStorageDevice device)
    {
        // Only the first partition is read, so the device must have at least one partition after
        // init. The file system statistics and the root entries are logged; an IOException leaves
        // files as the empty array and the loop is skipped.
        List<Partition> partitions = device.getPartitions();
        // 取第一个分区的FileSystem对象
        Partition partition = partitions.get(0);
        FileSystem fileSystem = partition.getFileSystem();
        Log.d(TAG, "path: " + fileSystem.getRootDirectory());
        Log.e("Capacity: ", fileSystem.getCapacity()+"");
        Log.e("Occupied Space: ", fileSystem.getOccupiedSpace()+"");
        Log.e("Free Space: ", fileSystem.getFreeSpace()+"");
        Log.e("Chunk size: ", fileSystem.getChunkSize()+"");
        UsbFile[] files = {};
        try {
            files = fileSystem.getRootDirectory().listFiles();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != files && files.length > 0) {
            for (UsbFile file : files) {
                Log.d(TAG, "getSDCardList: usb file path : " + file.getAbsolutePath());
                Log.d(TAG, "getSDCardList: usb file name : " + file.getName());

            }
        }
    }
}
