/*
 * Lets the user browse folders on the connected device and pick a destination folder for an
 * upload, copy or move. onCreate reads the action and caller path from the Intent. It then
 * registers with EventBus so the sticky EventFileMsg with the chosen files arrives before
 * initViews builds the first list. getFileTreeFromServer either fills mFileList with virtual root
 * entries through isRootPath or asks the server for subfolders. mFileList is the same list object
 * the adapter shows, and notifyRefreshComplete sets the buttons from mCurPath. Confirm calls
 * doManage, which returns the path as the result for uploads or runs copy/move on the server
 * first.
 */
package com.lenovo.smartpan.ui.main.cloud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.comp.OneOSFileNameComparator;
import com.lenovo.smartpan.model.eventbus.EventFileMsg;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.api.userperm.OneOSGetUserPermAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.oneos.bean.OneOSUserPerm;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectDirActivity extends BaseActivity {

    private static final String TAG = "SelectDirActivity";

    /** 当前文件路径 */
    private String mCurPath = null;

    /** 文件列表 */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();

    /**
     * 选中的文件列表
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();

    /** 私有目录根目录显示名 */
    private String mPrivateRootDirShownName = null;

    /** 公共目录根目录显示名 */
    private String mPublicRootDirShownName = null;

    /** usb根目录显示名 */
    private String mUsbRootDirShownName = null;

    /** 保险箱根目录显示名 */
    private String mBoxRootDirShownName = null;

    /**
     * Set only for MOVE by the EventFileMsg handler, from the first selected file's path. Both
     * stay false for COPY and UPLOAD. isRootPath uses them to decide which storage roots can be
     * offered as targets.
     */
    private boolean isMoveFromUSB = false, isMoveToUSB = false;

    /**
     * Path the caller was browsing, from the "curpath" extra; only read for UPLOAD, to tell
     * whether it sits inside "/.SafeBox/".
     */
    private String mPrePath = null;

    /** 是否允许访问公共权限 */
    private boolean isAllowPublic = true;
    /** 是否允许访问USB权限 */
    private boolean isAllowUsb = true;
    /**
     * Session fetched once in onCreate and used for every server call. The version and permission
     * checks test it for null, while the listing, mkdir and copy/move calls pass it as it is.
     */
    private LoginSession mLoginSession;
    private RelativeLayout mListLayout;
    /** 标题View */
    private TextView mTitleTipView, mTitleTv;
    /** 确认按钮 */
    private Button mPasteBtn;
    /** 新建按钮 */
    private RelativeLayout mNewFolderBtn;
    private FileManageAction action;
    private TextView mEmptyView;
    private ListView mListView;
    public PopupListAdapter mAdapter;

    /**
     * One-shot guard for the confirm button. Cleared on the first confirm so doManage runs once,
     * and set back to true only when copy/move fails, so the user can retry.
     */
    private boolean isFirst = true;
    /**
     * Last permission list from the server. Only entries named "share" and "usbdisk" are read,
     * into isAllowPublic and isAllowUsb.
     */
    private ArrayList<OneOSUserPerm> mPermsList = new ArrayList<OneOSUserPerm>();
    /**
     * Holds the delayed token-refresh retries of getFileTreeFromServer; onDestroy clears all its
     * callbacks so no retry runs after the screen is gone.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_select_file);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        Intent intent = this.getIntent();
        if (intent != null) {
            /** 操作类型(复制/移动/上传等) */
            action = (FileManageAction) intent.getSerializableExtra("action");
            /** 上传功能：调用方当前路径 */
            mPrePath = intent.getStringExtra("curpath");
        }
        EventBus.getDefault().register(this);
        initViews();
        // Permissions are only queried when the device version number parses to at least 5020601.
        // Otherwise isAllowPublic and isAllowUsb keep their default true. Integer.parseInt throws
        // on a non-numeric version string.
        if (mLoginSession != null && mLoginSession.getDeviceInfo() != null &&
                Integer.parseInt(mLoginSession.getDeviceInfo().getVerno())>=5020601){
            getUserPerm();
        }
    }

    /**
     * 接收选中的文件列表
     * @param msg
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void Event(EventFileMsg msg) {
        // Sticky events are delivered during EventBus register in onCreate, which runs before
        // initViews. So the flags below are set before the first root list is built by
        // getFileTreeFromServer(mCurPath).
        mSelectedList = msg.getOneOSFileList();
        // For a MOVE, files coming from "/sata/usbdisk/" may only go to USB and other files may
        // not go to USB. Only the first file in the list is checked.
        if (action == FileManageAction.MOVE && !EmptyUtils.isEmpty(mSelectedList)) {
            if (mSelectedList.get(0).getPath().startsWith("/sata/usbdisk/")) {
                isMoveFromUSB = true;
                isMoveToUSB = false;
            } else {
                isMoveFromUSB = false;
                isMoveToUSB = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again on every resume, so on first start the permissions are requested twice: once
        // from onCreate and once here.
        if (mLoginSession != null && mLoginSession.getDeviceInfo() != null &&
                Integer.parseInt(mLoginSession.getDeviceInfo().getVerno())>=5020601){
            getUserPerm();
        }
        }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this)) {
            // This clears every sticky event on the default bus, not only EventFileMsg, so a later
            // screen cannot receive the stale file selection.
            EventBus.getDefault().removeAllStickyEvents();
            EventBus.getDefault().unregister(this);
        }
    }
    private void initViews() {
        mPrivateRootDirShownName = getString(R.string.item_type_private);
        mPublicRootDirShownName = getString(R.string.item_type_public);
        mUsbRootDirShownName = getString(R.string.item_tool_usb);
        mBoxRootDirShownName = getString(R.string.item_type_safe);
        mListLayout = (RelativeLayout) findViewById(R.id.layout_list);
        mTitleTipView = (TextView) findViewById(R.id.txt_title);
        mTitleTv =$(R.id.txt_dir_name);
        mTitleTipView.setText(R.string.title_select_folder);
        mPasteBtn = (Button) findViewById(R.id.btn_paste);
        mPasteBtn.setText(R.string.confirm);
        // Starts disabled; setBtnView re-enables it once the user is inside a real folder.
        mPasteBtn.setEnabled(false);
        mPasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Work is done only when ClickUtils.isFastClick() returns true. With no row
                // selected, the destination is the folder currently shown, mCurPath.
                if (ClickUtils.isFastClick()) {
                OneOSFile file = mAdapter.getSelectFile();
                String path = file == null ? mCurPath : file.getPath();
                    if (isFirst) {
                        isFirst = false;
                        doManage(path);
                    }
                }
            }
        });

        ((TextView) findViewById(R.id.txt_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectDirActivity.this.finish();
            }
        });
        ((ImageButton) findViewById(R.id.ibtn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tryBackToParentDir()) {
                    SelectDirActivity.this.finish();
                }
            }
        });

        mNewFolderBtn = (RelativeLayout) findViewById(R.id.btn_new_folder);
        mNewFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creates a folder inside mCurPath. On completion it opens the new folder by
                // appending the returned name, e.g. "/photos/" plus "new" lists "/photos/new/".
                new OneOSFileManage(SelectDirActivity.this, mLoginSession, mListLayout, new OneOSFileManage.OnManageCallback() {

                    @Override
                    public void onComplete(boolean result, String fileName) {
                        getFileTreeFromServer(mCurPath + fileName + "/");
                    }

                }).manage(FileManageAction.MKDIR, mCurPath, false);
            }
        });

        mEmptyView = (TextView) findViewById(R.id.txt_empty);
        mListView = (ListView) findViewById(R.id.listview);
        // The empty text view is shown automatically by ListView when mFileList is empty;
        // notifyRefreshComplete also sets a USB-specific message for it.
        mListView.setEmptyView(mEmptyView);
        mListView.setVisibility(View.VISIBLE);
        // The adapter keeps a reference to mFileList itself, so each clear or add on mFileList
        // changes what it shows once notified. The listener enables confirm only when a row is
        // actually selected.
        mAdapter = new PopupListAdapter(mFileList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter.getSelectFile() != null)
                mPasteBtn.setEnabled(true);
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row opens it. Root entries carry paths such as "/" or "public/", so
                // tapping one leaves the virtual root list.
                OneOSFile file = mFileList.get(position);
                if (file != null){
                    getFileTreeFromServer(file.getPath());
                }

            }
        });

        mAdapter.notifyDataSetChanged(true);

        // mCurPath is still null here, so this first call shows the virtual root list built by
        // isRootPath instead of contacting the server.
        getFileTreeFromServer(mCurPath);
    }

    private void getUserPerm(){
        // Names of the two permissions queried; onSuccess maps "share" to isAllowPublic and
        // "usbdisk" to isAllowUsb.
        ArrayList<String> list = new ArrayList<>();
        list.add("usbdisk");
        list.add("share");
        final OneOSGetUserPermAPI oneOSGetUserPermAPI = new OneOSGetUserPermAPI(mLoginSession);
        oneOSGetUserPermAPI.setOnGetUserPermListener(new OneOSGetUserPermAPI.OnGetUserPermListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url, ArrayList<OneOSUserPerm> list) {
                // Flags keep their previous value when the reply has no entry for a name; a failed
                // request leaves them unchanged too.
                mPermsList.clear();
                mPermsList.addAll(list);
                for (int i = 0;i<mPermsList.size();i++){
                    if ("share".equals(mPermsList.get(i).getPermName())){
                        isAllowPublic = mPermsList.get(i).isHasPerm();
                    }else if ("usbdisk".equals(mPermsList.get(i).getPermName())){
                        isAllowUsb = mPermsList.get(i).isHasPerm();
                    }
                }

            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        oneOSGetUserPermAPI.getPerm(mLoginSession.getUserInfo().getName(),list);
    }

    /**
     * 获取目录树-根目录
     */
    private void getFileTreeFromServer(final String path) {
        // isBox here means the path is blocked: the public tree without "share" permission, or the
        // USB tree without "usbdisk" permission. A blocked path only shows a toast, and the
        // current listing stays.
        boolean isBox = false;
        if (!EmptyUtils.isEmpty(path)) {
            if (!isAllowPublic && path.startsWith("public/")) {
                isBox = true;
            }else if (!isAllowUsb && path.startsWith("/sata/usbdisk/")){
                isBox = true;
            }
        }
        if (isBox) {
            ToastHelper.showToast(R.string.tip_dir_perm_deny);
            return;
        }
        // Retries the same path every 2000 ms until isNeedRefreshToken() returns false or the
        // screen is destroyed. The Handler is bound to the looper of the thread that created the
        // activity.
        if (isNeedRefreshToken()) {
            //未到刷新时间，延迟2秒重试
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFileTreeFromServer(path);
                }
            }, 2000);
        } else {
            // Empty paths never reach the server: isRootPath builds the local root list and ends
            // the call.
            if (isRootPath(path)) {
                return;
            }
            OneOSListDirAPI listDirAPI = new OneOSListDirAPI(mLoginSession, path);
            listDirAPI.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
                @Override
                public void onStart(String url) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String url, String path, int pageIndex, int pageCount, int totalCount, ArrayList<OneOSFile> subFileNodeList) {
                    dismissLoading();
                    // mCurPath is updated only on success, using the path the API reports. After a
                    // failure, the previous folder and its list stay current.
                    mCurPath = path;
                    setTittle();
                    mFileList.clear();
                    if(!EmptyUtils.isEmpty(subFileNodeList)){
                        mFileList.addAll(subFileNodeList);
                    }
                    // Sorted locally with OneOSFileNameComparator, so the order does not depend on
                    // the server's order.
                    Collections.sort(mFileList, new OneOSFileNameComparator());

                    notifyRefreshComplete(true);
                }

                @Override
                public void onFailure(String url, int errorNo, String strMsg) {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));

                    notifyRefreshComplete(true);
                }

            });

            listDirAPI.list("dir");
        }
    }

    private boolean isRootPath(String path) {
        // An empty path stands for the virtual top level. It holds one entry per allowed storage
        // root, built from the action and the move flags.
        if (EmptyUtils.isEmpty(path)) {
            mCurPath = path;
            mFileList.clear();

            // Uploads started inside the safe box may only target the safe box; every other upload
            // offers private, public and USB.
            if (action == FileManageAction.UPLOAD) {
                if (!EmptyUtils.isEmpty(mPrePath) && mPrePath.startsWith("/.SafeBox/")) { // 当前为保险箱
                    OneOSFile box = new OneOSFile();
                    box.setPath("/.SafeBox/");
                    box.setName(mBoxRootDirShownName);
                    mFileList.add(box);
                } else {
                    OneOSFile privateRoot = new OneOSFile();
                    privateRoot.setPath("/");
                    privateRoot.setName(mPrivateRootDirShownName);
                    mFileList.add(privateRoot);

                    OneOSFile publicRoot = new OneOSFile();
                    publicRoot.setPath("public/");
                    publicRoot.setName(mPublicRootDirShownName);
                    mFileList.add(publicRoot);

                    OneOSFile usbRoot = new OneOSFile();
                    usbRoot.setPath("/sata/usbdisk/");
                    usbRoot.setName(mUsbRootDirShownName);
                    mFileList.add(usbRoot);
                }

            } else {
                // Copies set neither flag and get all three roots. Moves from USB get only USB.
                // Other moves get private and public, because isMoveToUSB is then true and hides
                // USB.
                if (!isMoveFromUSB) {
                    OneOSFile privateRoot = new OneOSFile();
                    privateRoot.setPath("/");
                    privateRoot.setName(mPrivateRootDirShownName);
                    mFileList.add(privateRoot);

                    OneOSFile publicRoot = new OneOSFile();
                    publicRoot.setPath("public/");
                    publicRoot.setName(mPublicRootDirShownName);
                    mFileList.add(publicRoot);

                    if (!isMoveToUSB) {
                        OneOSFile usbRoot = new OneOSFile();
                        usbRoot.setPath("/sata/usbdisk/");
                        usbRoot.setName(mUsbRootDirShownName);
                        mFileList.add(usbRoot);
                    }

                } else {
                    OneOSFile usbRoot = new OneOSFile();
                    usbRoot.setPath("/sata/usbdisk/");
                    usbRoot.setName(mUsbRootDirShownName);
                    mFileList.add(usbRoot);
                }

                // The safe box root is added only when the first selected file lives in
                // "/.SafeBox/".
                if (!EmptyUtils.isEmpty(mSelectedList) && mSelectedList.get(0).getPath().startsWith("/.SafeBox/")) {//从保险箱来就可以去到保险箱
                    OneOSFile box = new OneOSFile();
                    box.setPath("/.SafeBox/");
                    box.setName(mBoxRootDirShownName);
                    mFileList.add(box);
                }
            }

            // With mCurPath empty this disables the confirm and new-folder buttons, so nothing can
            // be pasted at the virtual top level.
            notifyRefreshComplete(true);

            return true;
        }

        return false;
    }

    private void notifyRefreshComplete(boolean isResetSelectItem) {
        // 获取当前目录类型
        OneOSFileType type = OneOSFileType.PRIVATE;
        if (!EmptyUtils.isEmpty(mCurPath)) {
            if (mCurPath.startsWith("/sata/usbdisk/")){
                type = OneOSFileType.USB;
                // Detects the USB root itself. "/sata/usbdisk/".split("/") gives ["", "sata",
                // "usbdisk"], length 3, so the buttons are disabled. "/sata/usbdisk/disk1/" gives
                // length 4 and enables them.
                if (mCurPath.split(File.separator).length<=3) {
                    setBtnView(false);
                    if (EmptyUtils.isEmpty(mFileList)) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mEmptyView.setText(R.string.txt_empty_usb);
                    }else {
                        mEmptyView.setVisibility(View.GONE);
                    }
                } else {
                    setBtnView(true);
                }
            } else {
                if (mCurPath.startsWith("public/")) {
                    type = OneOSFileType.PUBLIC;
                }
                setBtnView(true);
            }
        }else {
            setBtnView(false);
        }

        // Passing true clears the row selection, so a selection never carries over to a different
        // listing.
        mAdapter.notifyDataSetChanged(isResetSelectItem);
    }

    /**
     * Enables or disables confirm and new-folder together; disabled buttons are dimmed to 0.6
     * alpha.
     */
    private void setBtnView(boolean isShow) {
        if (isShow) {
            mPasteBtn.setEnabled(true);
            mNewFolderBtn.setEnabled(true);
            mNewFolderBtn.setAlpha(1f);
            mPasteBtn.setAlpha(1f);
        } else {
            mPasteBtn.setEnabled(false);
            mNewFolderBtn.setEnabled(false);
            mPasteBtn.setAlpha(0.6f);
            mNewFolderBtn.setAlpha(0.6f);
        }
    }

    /**
     * Assumes a non-null path that uses "/" as separator, which File.separator is on Android.
     */
    private String getParentPath(String curPath) {
        if (curPath.endsWith(File.separator)) {
            curPath = curPath.substring(0, curPath.length() - 1);
        }

        // Trims one trailing separator, then cuts after the last remaining one. "public/docs/a/"
        // becomes "public/docs/". "public/" and "/" both become "", which shows the root list.
        return curPath.substring(0, curPath.lastIndexOf(File.separator) + 1);
    }

    private void setTittle() {
        String title = "";
        // The "/sata/" folder and the empty path both show the app name as title.
        if (!EmptyUtils.isEmpty(mCurPath) && !"/sata/".equalsIgnoreCase(mCurPath)) {
            if (mCurPath.equals("/")) {
                title = getResources().getString(R.string.item_type_private);
            } else if (mCurPath.equals("public/")) {
                title = getResources().getString(R.string.item_type_public);
            } else if (mCurPath.equals("/.recycle/") || mCurPath.equals("public/.recycle/") || mCurPath.equals("/sata/download/.recycle/")) {
                title = getResources().getString(R.string.item_tool_recycle);
            } else if (mCurPath.equals("/sata/download/complete/")) {
                title = getResources().getString(R.string.item_tool_aria2);
            } else if (mCurPath.equalsIgnoreCase("/sata/usbdisk/")) {
                title = getResources().getString(R.string.item_tool_usb);
            } else if (mCurPath.equals("/.SafeBox/")) {
                title = getResources().getString(R.string.item_type_safe);
            } else {
                // Any other path shows its last segment. "/a/b/".split("/") drops the trailing
                // empty string and gives ["", "a", "b"], so the title is "b".
                title = mCurPath.split("/")[mCurPath.split("/").length - 1];
            }
            mTitleTv.setText(title);
        } else {
            title = getResources().getString(R.string.app_name);
            mTitleTv.setText(title);
        }
    }

    /**
     * 尝试返回上级目录
     *
     * @return 存在上级目录返回true，否则返回false
     */
    private boolean tryBackToParentDir() {
        // The USB and safe box roots have no parent in this screen, so going back from them closes
        // the activity rather than showing the root list.
        if (!EmptyUtils.isEmpty(mCurPath)) {
            if (mCurPath.equalsIgnoreCase("/sata/usbdisk/")) {
                return false;
            } else if (mCurPath.equals("/.SafeBox/")) {
                return false;
            } else {
                // mCurPath and the title change right away, before the listing loads. For "/" or
                // "public/" the parent is "", and getFileTreeFromServer then shows the root list.
                mCurPath = getParentPath(mCurPath);

                setTittle();
                getFileTreeFromServer(mCurPath);

                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves up one folder and closes only where tryBackToParentDir finds no parent.
        if (!tryBackToParentDir()) {
            finish();
        }
    }

    /**
     * 执行文件操作(上传、复制、移动)
     *
     * @param path
     */
    private void doManage(final String path) {
        // Uploads are not performed here: the chosen path goes back to the caller as the "path"
        // extra with RESULT_OK.
        if (action == FileManageAction.UPLOAD) {
            Intent intent = new Intent();
            intent.putExtra("path", path);
            setResult(RESULT_OK, intent);
            finish();
        } else if (action == FileManageAction.COPY || action == FileManageAction.MOVE) {
            OneOSFileManageAPI fileManageAPI = new OneOSFileManageAPI(mLoginSession);
            fileManageAPI.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
                @Override
                public void onStart(String url, FileManageAction action) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String url, FileManageAction action, String response) {
                    dismissLoading();
                    if (action == FileManageAction.COPY) {
                        ToastHelper.showToast(R.string.copy_move_file_success);
                    } else if (action == FileManageAction.MOVE) {
                        ToastHelper.showToast(R.string.copy_move_file_success);
                    }
                    // After a successful copy or move, it waits 2000 ms so the toast can be seen.
                    // It then returns the destination path and the action to the caller and
                    // closes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra("path", path);
                            intent.putExtra("action", action);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }, 2000);
                }

                @Override
                public void onFailure(String url, FileManageAction action, int errorNo, String strMsg) {
                    // Re-arms the confirm guard so the user can pick a folder and try again.
                    isFirst = true;
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                }
            });

            // The server receives the whole list delivered by EventFileMsg along with the chosen
            // destination path.
            if (action == FileManageAction.COPY) {
                fileManageAPI.copy(mSelectedList, path);
            } else if (action == FileManageAction.MOVE) {
                fileManageAPI.move(mSelectedList, path);
            }
        }
    }

    /**
     * Single-choice list of folders backed by the activity's mFileList. mSelectPosition holds the
     * selected row, and -1 means none. Each row's checkbox toggles that index.
     */
    public class PopupListAdapter extends BaseAdapter {

        /**
         * 文件列表
         */
        private List<OneOSFile> mTreeList;
        private View.OnClickListener mListener;

        /**
         * 选中条目索引
         */
        private int mSelectPosition = -1;

        /**
         * 构造方法
         *
         * @param treeList
         */
        public PopupListAdapter(List<OneOSFile> treeList, View.OnClickListener listener) {
            // The list is stored by reference, not copied, so changes made by the activity appear
            // after a notify call.
            mTreeList = treeList;
            mListener = listener;
        }

        @Override
        public int getCount() {
            return mTreeList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTreeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams") @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectDirActivity.this).inflate(R.layout.item_listview_tree_view, null);
                holder = new ViewHolder();
                holder.userName = (TextView) convertView.findViewById(R.id.file_name);
                holder.userSelect = (CheckBox) convertView.findViewById(R.id.file_select);
                holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.userName.setText(mTreeList.get(position).getName());
            // The checkbox is hidden, so taps on a row reach the ListView item listener, which
            // opens the folder.
            holder.userSelect.setVisibility(View.GONE);
            holder.userSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected row again clears the selection. Otherwise the selection
                    // moves to this row, and the redraw updates every checkbox.
                    if (mSelectPosition == position) {
                        mSelectPosition = -1;
                    } else {
                        mSelectPosition = position;
                    }
                    notifyDataSetChanged();
                    if (mListener != null)
                    mListener.onClick(v);
                }
            });
            holder.fileIcon.setImageResource(R.drawable.file_icon_folder);
            holder.userSelect.setChecked(mSelectPosition == position);
            return convertView;
        }

        /**
         * Clears the selection before redrawing when asked; the activity passes true after every
         * new listing.
         */
        public void notifyDataSetChanged(boolean isResetSelectItem) {
            if (isResetSelectItem) {
                mSelectPosition = -1;
            }

            this.notifyDataSetChanged();
        }

        OneOSFile getSelectFile() {
            // Returns null when nothing is selected, and the confirm button then falls back to
            // mCurPath.
            if (mSelectPosition == -1) {
                return null;
            }
            return mTreeList.get(mSelectPosition);
        }

        private class ViewHolder {
            TextView userName;
            CheckBox userSelect;
            ImageView fileIcon;
        }
    }
}
