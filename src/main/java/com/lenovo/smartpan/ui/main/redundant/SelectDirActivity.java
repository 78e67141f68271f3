/*
 * Lets the user tick folders on the device as targets for a redundancy scan and hands the ticked
 * list back to the caller. The caller's current selection arrives in the "files" extra. The screen
 * starts at "/" and lists only directories through OneOSListDirAPI, sorted by name. Tapping a row
 * toggles that folder in mSelectedFileList rather than opening it, the back controls climb to the
 * parent path, and the paste button returns the list with RESULT_OK. mCurPath and mFileList are
 * shared by the loader, the title, the button state and the adapter, and each load ends in
 * notifyRefreshComplete, which redraws the list.
 */
package com.lenovo.smartpan.ui.main.redundant;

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
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.comp.OneOSFileNameComparator;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectDirActivity extends BaseActivity {

    private static final String TAG = SelectDirActivity.class.getSimpleName();

    private LoginSession mLoginSession;
    /**
     * Current remote directory: "/" is the private space root and "public/" the public one, while
     * an empty path selects the built-in root listing.
     */
    private String mCurPath = "/";
    /**
     * Rows backing the adapter; the adapter is given this same list object, so it is cleared and
     * refilled in place and never reassigned.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private TextView mTitleTipView, mTitleTv;
    private ListView mListView;
    private TextView mEmptyView;
    public PopupListAdapter mAdapter;

    private Button mPasteBtn;

    /**
     * Labels for the synthetic root rows, read from resources in initViews before the first
     * listing.
     */
    private String mPrivateRootDirShownName = null;    // ：个人空间
    private String mPublicRootDirShownName = null;    // ：公共空间
    private String mUsbRootDirShownName = null;      // ：USB设备
    /**
     * These two flags choose which synthetic roots isRootPath offers: moving from USB shows only
     * the USB row, and moving to USB hides it.
     */
    private boolean isMoveFromUSB = false;                // 是否从usb移动文件
    private boolean isMoveToUSB = false;                    // 是否移动到usb目录

    /**
     * Folders the user has ticked; the adapter checks rows with contains, so matching relies on
     * OneOSFile equality.
     */
    private ArrayList<OneOSFile> mSelectedFileList = new ArrayList<>();
    /**
     * Carries the token retry posts from getFileTreeFromServer and is cleared in onDestroy.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redun_select_file);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        Intent intent = getIntent();
        if (intent != null) {
            // The caller's list replaces the default, so folders picked earlier show as ticked.
            mSelectedFileList = (ArrayList<OneOSFile>) intent.getSerializableExtra("files");
        }
        initViews();

    }

    @Override
    protected void onDestroy() {
        // Drops any pending token retry, so the retry loop cannot run after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initViews() {

        mPrivateRootDirShownName = getString(R.string.item_type_private);
        mPublicRootDirShownName = getString(R.string.item_type_public);
        mUsbRootDirShownName = getString(R.string.item_tool_usb);
        mTitleTipView = (TextView) findViewById(R.id.txt_title);
        mTitleTv = (TextView) $(R.id.txt_dir_name);
        mTitleTipView.setText(R.string.title_select_redun_folder);
        mPasteBtn = (Button) findViewById(R.id.btn_paste);
        // Stays disabled until notifyRefreshComplete enables it for a path that allows picking.
        mPasteBtn.setEnabled(false);
        mPasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToPre();
            }
        });

        ((TextView) findViewById(R.id.txt_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here sets no result, so the caller keeps its previous selection.
                finish();
            }
        });

        ((ImageButton) findViewById(R.id.ibtn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the system back key: climb one level, or close when there is no
                // parent.
                if (!tryBackToParentDir()) finish();
            }
        });

        mEmptyView = (TextView) findViewById(R.id.txt_empty);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setEmptyView(mEmptyView);
        mListView.setVisibility(View.VISIBLE);
        mAdapter = new PopupListAdapter(mFileList,new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(EmptyUtils.isEmpty(mSelectedFileList)){
                    mPasteBtn.setEnabled(true);
                }
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap only toggles selection. The row's current checkbox state decides whether
                // to remove or add, and the redraw then re-derives every checkbox from
                // mSelectedFileList, so both stay in step.
                OneOSFile file = mFileList.get(position);
                if (file != null) {
                    CheckBox checkBox = v.findViewById(R.id.file_select);
                    if (checkBox.isChecked()) {
                        mSelectedFileList.remove(file);
                    } else {
                        mSelectedFileList.add(file);
                    }
                    checkBox.toggle();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        // Draws the still-empty list before the first load returns.
        mAdapter.notifyDataSetChanged(true);
        getFileTreeFromServer(mCurPath);
    }


    private void getFileTreeFromServer(String path) {
        // While the token needs refreshing, this retries every 2 s (2 * 1000 ms) with no limit
        // until the screen is destroyed, then lists the path. The Handler posts to the looper of
        // the thread that created the activity.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(() -> getFileTreeFromServer(path), 2 * 1000);
            return;
        }
        // An empty path is never sent to the server; isRootPath builds the root rows itself and
        // ends the call.
        if(isRootPath(path)){
            return;
        }
        OneOSListDirAPI api = new OneOSListDirAPI(mLoginSession, path);
        api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String remotePath) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String remotePath, String localPath,
                                  int total, int skip, int limit,
                                  ArrayList<OneOSFile> fileList) {
                dismissLoading();
                // The path reported back becomes current, so the title and button state follow the
                // server's answer rather than the requested path.
                mCurPath = localPath;
                setTittle();
                mFileList.clear();
                if (!EmptyUtils.isEmpty(fileList)) {
                    mFileList.addAll(fileList);
                }
                // Rows are ordered by OneOSFileNameComparator only after the list has been
                // replaced.
                Collections.sort(mFileList, new OneOSFileNameComparator());
                notifyRefreshComplete(true);
            }

            @Override
            public void onFailure(String remotePath, int errorNo, String errorMsg) {
                // On failure the previous rows and path stay as they were and are redrawn.
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errorMsg));
                notifyRefreshComplete(true);
            }
        });
        api.list("dir");
    }

    /**
     * Has side effects: for an empty path it makes that path current and fills mFileList with
     * synthetic root rows before returning true. Any other path returns false and changes nothing.
     */
    private boolean isRootPath(String path) {
        if (EmptyUtils.isEmpty(path)) {
            mCurPath = path;
            OneOSFile privateDir, publicDir, usbDir;
            mFileList.clear();
            // With both move flags false, the rows are private "/", public "public/" and USB
            // "/sata/usbdisk/".
            if (!isMoveFromUSB) {
                privateDir = new OneOSFile();
                privateDir.setPath("/");
                privateDir.setName(mPrivateRootDirShownName);
                mFileList.add(privateDir);

                publicDir = new OneOSFile();
                publicDir.setPath("public/");
                publicDir.setName(mPublicRootDirShownName);
                mFileList.add(publicDir);
                if (!isMoveToUSB) {
                    usbDir = new OneOSFile();
                    usbDir.setPath("/sata/usbdisk/");
                    usbDir.setName(mUsbRootDirShownName);
                    mFileList.add(usbDir);
                }
            } else {
                usbDir = new OneOSFile();
                usbDir.setPath("/sata/usbdisk/");
                usbDir.setName(mUsbRootDirShownName);
                mFileList.add(usbDir);
            }
            notifyRefreshComplete(true);
            return true;
        }
        return false;
    }

    /**
     * Sets whether the paste button is enabled for mCurPath, then redraws. USB paths are split on
     * the separator: "/sata/usbdisk/" gives ["", "sata", "usbdisk"], length 3, so the USB root
     * itself cannot be picked and shows the USB empty text when it has no rows. "/sata/usbdisk/a/"
     * gives length 4 and enables the button. Any other non-null path, including the private and
     * public roots, enables it.
     */
    private void notifyRefreshComplete(boolean isForceRefresh) {
        OneOSFileType listType = OneOSFileType.PRIVATE;
        if (mCurPath == null) {
            listType = OneOSFileType.PRIVATE;
            setBtnView(false);
        } else if (mCurPath.startsWith("/sata/usbdisk/")) {
            listType = OneOSFileType.USB;
            int length = mCurPath.split(File.separator).length;
            if (length <= 3) {
                setBtnView(false);
                if (EmptyUtils.isEmpty(mFileList)) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mEmptyView.setText(R.string.txt_empty_usb);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
            } else {
                setBtnView(true);
            }
        } else {
            if (mCurPath.startsWith("public/")) {
                listType = OneOSFileType.PUBLIC;
            } else {
                listType = OneOSFileType.PRIVATE;
            }
            setBtnView(true);
        }

        mAdapter.notifyDataSetChanged(isForceRefresh);
    }

    /**
     * Binds mFileList rows to folder items; every row gets the folder icon and a checkbox that
     * reflects mSelectedFileList.
     */
    public class PopupListAdapter extends BaseAdapter {

        private List<OneOSFile> mTreeList;
        private View.OnClickListener mListener;

        public PopupListAdapter(List<OneOSFile> list,View.OnClickListener listener) {
            mTreeList = list;
            mListener = listener;
        }

        @Override
        public int getCount() {
            return mTreeList.size();
        }

        @Override
        public Object getItem(int i) {
            return mTreeList.get(i);
        }

        @Override
        public View getView(int i, View renderView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are inflated once and then recycled, with the looked-up child views cached in
            // the tag.
            if (renderView == null) {
                renderView = LayoutInflater.from(SelectDirActivity.this)
                        .inflate(R.layout.item_listview_tree_view, null);

                holder = new ViewHolder();
                holder.userName = (TextView) renderView.findViewById(R.id.file_name);
                holder.userSelect = renderView.findViewById(R.id.file_select);
                holder.fileIcon = (ImageView) renderView.findViewById(R.id.file_icon);
                renderView.setTag(holder);
            } else {
                holder = (ViewHolder) renderView.getTag();
            }

            holder.userName.setText(mTreeList.get(i).getName());
            holder.fileIcon.setImageResource(R.drawable.file_icon_folder);
            // Checkbox state is recomputed on each bind, so a recycled row never keeps a stale
            // tick.
            holder.userSelect.setChecked(mSelectedFileList.contains(mTreeList.get(i)));
            return renderView;
        }

        /**
         * isForceRefresh has no effect; every call redraws the whole list.
         */
        public void notifyDataSetChanged(boolean isForceRefresh) {
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            TextView userName;
            CheckBox userSelect;
            ImageView fileIcon;
        }

    }

    /**
     * The disabled state is also shown by dimming the button to 60% opacity.
     */
    private void setBtnView(boolean isVisible) {
        if (isVisible) {
            mPasteBtn.setEnabled(true);
            mPasteBtn.setAlpha(1f);
        } else {
            mPasteBtn.setEnabled(false);
            mPasteBtn.setAlpha(0.6f);
        }
    }

    /**
     * Drops one trailing separator and keeps everything up to the previous one: "/a/b/" becomes
     * "/a/b" and then "/a/". For "/" or "public/" no separator remains, so lastIndexOf gives -1
     * and the result is empty.
     */
    private String getParentPath(String path) {
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        path = path.substring(0, path.lastIndexOf(File.separator) + 1);
        return path;
    }

    /**
     * Known system paths map to fixed labels. Any other path shows its last segment, so
     * "/docs/photos/" shows "photos", because split drops the trailing empty string.
     */
    private void setTittle(){
        String tittle;
        if (EmptyUtils.isEmpty(mCurPath) || mCurPath.equalsIgnoreCase("/sata/")) {
            tittle = getResources().getString(R.string.app_name);
        } else if (mCurPath.equals("/")) {
            tittle = getResources().getString(R.string.item_type_private);
        } else if(mCurPath.equals("public/")) {
            tittle = getResources().getString(R.string.item_type_public);
        } else if(mCurPath.equals("/.recycle/") || mCurPath.equals("public/.recycle/") || mCurPath.equals("/sata/download/.recycle/")){
            tittle = getResources().getString(R.string.item_tool_recycle);
        } else if(mCurPath.equals("/sata/download/complete/")){
            tittle = getResources().getString(R.string.item_tool_aria2);
        }else if(mCurPath.equalsIgnoreCase("/sata/usbdisk/")){
            tittle = getResources().getString(R.string.item_tool_usb);
        }else {
            String[] paths = mCurPath.split("/");
            tittle = paths[paths.length - 1];
        }
        mTitleTv.setText(tittle);
    }

    /**
     * Returns false, letting the caller close the screen, when the path is empty, is the USB root,
     * or has no parent. Otherwise it moves up and reloads. mCurPath is set before the load, and
     * onSuccess replaces it with the path the server reports.
     */
    private boolean tryBackToParentDir(){
        if (!EmptyUtils.isEmpty(mCurPath)) {
            if (mCurPath.equalsIgnoreCase("/sata/usbdisk/")) {
                return false;
            } else {
                String parentPath = getParentPath(mCurPath);
                if (EmptyUtils.isEmpty(parentPath)) {
                    return false;
                } else {
                    mCurPath = parentPath;
                    setTittle();
                    getFileTreeFromServer(mCurPath);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!tryBackToParentDir()) finish();
    }

    /**
     * Hands the full selection back as "files" with RESULT_OK; folders unticked here are absent
     * from it.
     */
    private void backToPre() {
        Intent intent = new Intent();
        intent.putExtra("files", mSelectedFileList);
        setResult(RESULT_OK, intent);
        finish();
    }
}
