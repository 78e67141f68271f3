/*
 * Lets the user browse directories on the device through OneOSListDirAPI and hands one chosen
 * directory path back to the caller as the "path" extra with RESULT_OK. The screen starts on a
 * single root entry for "/" because mCurPath begins null. Tapping a row lists that row's path, and
 * the path reported by the server then becomes mCurPath. mFileList is shared by the activity and
 * the adapter, so each listing clears and refills it in place and then notifies the adapter, which
 * also drops the selection. Back navigation trims mCurPath to its parent and lists again, and the
 * new-folder button creates a directory in mCurPath and then lists it again.
 */
package com.lenovo.smartpan.ui.main.baidu;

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
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity for selecting a cloud directory
 */
public class SelectCloudDirActivity extends BaseActivity {
    private final static String TAG = "SelectDirActivity";

    private ListView mListView;
    private TextView mEmptyView;
    private Button mPasteBtn;
    private LoginSession mLoginSession;

    private RelativeLayout mListLayout;

    /**
     * Null or empty means the root entry is shown. It is set from the server's reply after a
     * successful listing, or set early by tryBackToParentDir.
     */
    private String mCurPath = null;
    /**
     * The adapter holds this same list object, so it must be cleared and refilled in place, never
     * reassigned, or the adapter keeps showing the old contents.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<OneOSFile>();
    public SelectCloudListAdapter mAdapter;
    /**
     * Display name given to the synthetic "/" entry on the root view.
     */
    private String mPrivateRootDirShownName = null;
    private RelativeLayout mNewFolderBtn;// 新建文件夹

    private TextView mTitleTipView;
    private TextView mTitleTv;
    /**
     * Runs the delayed token-refresh retries of getFileTreeFromServer; onDestroy clears it.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_select_file);
        mLoginSession = LoginManage.getInstance().getLoginSession();

        Intent intent = getIntent();
        if (intent != null) {
            ArrayList<OneOSFile> list = (ArrayList<OneOSFile>) intent.getSerializableExtra("files");//传递过来的文件列表
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Dropping pending retries here ends the retry loop, which would otherwise keep listing
        // after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initViews() {
        mPrivateRootDirShownName = getString(R.string.item_type_private);
        mListLayout = (RelativeLayout) findViewById(R.id.layout_list);
        mTitleTipView = (TextView) findViewById(R.id.txt_title);
        mTitleTv = (TextView) $(R.id.txt_dir_name);


        mTitleTipView.setText(R.string.title_select_folder);
        mPasteBtn = (Button) findViewById(R.id.btn_paste);
        mPasteBtn.setText(R.string.confirm);
        mPasteBtn.setEnabled(false);
        mPasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OneOSFile file = mAdapter.getSelectFile();
                // With a checked row the caller gets that row's path; with none it gets the
                // directory currently listed.
                String path = file == null ? mCurPath : file.getPath();
                doManage(path);
            }
        });

        ((TextView) findViewById(R.id.txt_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectCloudDirActivity.this.finish();
            }
        });
        ImageButton backBtn = (ImageButton) findViewById(R.id.ibtn_back);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tryBackToParentDir()) { // try back to previous directory
                    SelectCloudDirActivity.this.finish();
                }
            }
        });

        mNewFolderBtn = (RelativeLayout) findViewById(R.id.btn_new_folder);
        mNewFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback lists mCurPath again whether or not the folder was created, so the
                // list always reflects the server.
                new OneOSFileManage(SelectCloudDirActivity.this, mLoginSession, mListLayout, new OneOSFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean isSuccessed, String savePath) {
                        getFileTreeFromServer(mCurPath);
                    }
                }).manage(FileManageAction.MKDIR, mCurPath, false);
            }
        });
        mEmptyView = (TextView) findViewById(R.id.txt_empty);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setEmptyView(mEmptyView);
        mListView.setVisibility(View.VISIBLE);
        mAdapter = new SelectCloudListAdapter(mFileList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only ever enables confirm; deselecting a row leaves it enabled, though the
                // next listing resets both buttons.
                if (mAdapter.getSelectFile() != null) {
                    mPasteBtn.setEnabled(true);
                }
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A row tap opens the folder instead of selecting it; on the root view the one
                // entry has path "/", which starts the real listing.
                OneOSFile tmp = mFileList.get(position);
                if (tmp != null) {
                    getFileTreeFromServer(tmp.getPath());
                }
            }
        });
        mAdapter.notifyDataSetChanged(true);
        // mCurPath is still null here, so this shows the root entry without a server request.
        getFileTreeFromServer(mCurPath);
    }

    private void getFileTreeFromServer(final String path) {
        // While a token refresh is pending, this retries every 2000 ms with no retry limit until
        // the screen is destroyed. The path is captured, so the retry lists the same directory.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFileTreeFromServer(path);
                }
            }, 2000);
            return;
        }
        // isRootPath fills the list itself for a null or empty path, so no request is sent in that
        // case.
        if (isRootPath(path)) return;
        OneOSListDirAPI api = new OneOSListDirAPI(mLoginSession, path);
        api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String request) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String request, String path, int dirCount, int fileCount, int depth,
                                  ArrayList<OneOSFile> oneOSFiles) {
                dismissLoading();
                // Takes the path from the reply rather than the requested one, so later title and
                // parent computations use the server's form.
                mCurPath = path;
                setTittle();
                mFileList.clear();
                if (!EmptyUtils.isEmpty(oneOSFiles)) {
                    mFileList.addAll(oneOSFiles);
                }
                // Sorting happens before the adapter refresh so row positions match what the
                // adapter later returns from getSelectFile.
                Collections.sort(mFileList, new OneOSFileNameComparator());
                notifyRefreshComplete(true);
            }

            @Override
            public void onFailure(String request, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                // On failure mFileList keeps its previous contents; only the selection is cleared
                // and the buttons re-evaluated against mCurPath.
                notifyRefreshComplete(true);
            }
        });
        api.list("dir");
    }

    /**
     * Returns true for a null or empty path after replacing the list with one "/" entry labelled
     * as the private root, and sets mCurPath to that empty value so both buttons get disabled.
     */
    private boolean isRootPath(String path) {
        if (EmptyUtils.isEmpty(path)) {
            mCurPath = path;
            mFileList.clear();
            OneOSFile treeNode = new OneOSFile();
            treeNode.setPath("/");
            treeNode.setName(mPrivateRootDirShownName);
            mFileList.add(treeNode);
            notifyRefreshComplete(true);
            return true;
        }
        return false;
    }


    private void notifyRefreshComplete(boolean cleaerSelect) {
        // Confirm and new-folder are disabled when mCurPath is null or empty, as on the root
        // entry.
        if (!EmptyUtils.isEmpty(mCurPath)) {
            setBtnView(true);
        } else {
            setBtnView(false);
        }
        mAdapter.notifyDataSetChanged(cleaerSelect);

    }

    private void setBtnView(boolean enable) {
        if (enable) {
            mPasteBtn.setEnabled(true);
            mNewFolderBtn.setEnabled(true);
            mNewFolderBtn.setAlpha(1.0f);
            mPasteBtn.setAlpha(1.0f);
        } else {
            mPasteBtn.setEnabled(false);
            mNewFolderBtn.setEnabled(false);
            mPasteBtn.setAlpha(0.6f);
            mNewFolderBtn.setAlpha(0.6f);
        }
    }

    /**
     * 设置标题
     */
    private void setTittle(){
        String tmpStr = null;
        // Paths are matched exactly, so "/sata" without the trailing slash would fall to the
        // last-segment branch.
        if (EmptyUtils.isEmpty(mCurPath) || mCurPath.equalsIgnoreCase("/sata/")) {
            tmpStr = getResources().getString(R.string.app_name);
        } else if (mCurPath.equals("/")) {
            tmpStr = getResources().getString(R.string.item_type_private);
        } else {
            // Shows the last path segment. For "/a/b/", split gives ["", "a", "b"] because
            // trailing empty strings are dropped, so the title is "b".
            tmpStr = mCurPath.split("/")[mCurPath.split("/").length-1];
        }
        mTitleTv.setText(tmpStr);
    }

    @Override
    public void onBackPressed() {
        if (!tryBackToParentDir()) { // try back to previous directory
            finish();
        }
    }

    /**
     * Returns false, letting the caller finish the screen, when the root entry is shown or
     * mCurPath is "/sata/usbdisk/" (any letter case). mCurPath is changed before the listing
     * answers, so a failed listing leaves it on the parent while the old rows stay visible.
     */
    public boolean tryBackToParentDir() {
        if (!EmptyUtils.isEmpty(mCurPath)) {
            if (mCurPath.equalsIgnoreCase("/sata/usbdisk/")) {
                return false;
            } else {
                mCurPath = getParentPath(mCurPath);
                setTittle();
                getFileTreeFromServer(mCurPath);
                return true;
            }
        }
        return false;

    }

    /**
     * Strips one trailing separator, then cuts after the last one. "/a/b/" becomes "/a/b" and then
     * "/a/". "/" becomes "", where lastIndexOf gives -1 and the result is "", which lists back to
     * the root entry.
     */
    private String getParentPath(String strPath) {
        if (strPath.endsWith(File.separator)) {
            strPath = strPath.substring(0, strPath.length() - 1);
        }
        return strPath.substring(0, strPath.lastIndexOf(File.separator) + 1);
    }

    /**
     * Returns the path to the starting activity and closes; the caller reads it from the "path"
     * extra.
     */
    private void doManage(String path) {
        Intent intent = new Intent();
        intent.putExtra("path", path);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Lists the folders in mFileList with a folder icon each and tracks at most one checked row by
     * position.
     */
    public class SelectCloudListAdapter extends BaseAdapter {
        /**
         * Index into mTreeList of the checked row, or -1 when none is checked.
         */
        private int mSelectPosition = -1;
        private View.OnClickListener mListener;

        public SelectCloudListAdapter(List<OneOSFile> treeList, View.OnClickListener listener) {
            this.mTreeList = treeList;
            this.mListener = listener;
        }

        private List<OneOSFile> mTreeList;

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
            // Ids are positions, so they are only stable until the list is refilled.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectCloudDirActivity.this).inflate(R.layout.item_listview_tree_view, null);
                holder = new ViewHolder();
                holder.userName = (TextView) convertView.findViewById(R.id.file_name);
                holder.userSelect = (CheckBox) convertView.findViewById(R.id.file_select);

                holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.userName.setText(mTreeList.get(position).getName());
            holder.userSelect.setVisibility(View.GONE);
            // A new listener is set on every bind so it captures this row's position even when the
            // view is recycled for another row.
            holder.userSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the checked row again unchecks it; tapping another row moves the
                    // single selection there.
                    if (mSelectPosition == position) {
                        mSelectPosition = -1;
                    } else {
                        mSelectPosition = position;
                    }
                    notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onClick(v);
                    }
                }
            });
            holder.fileIcon.setImageResource(R.drawable.file_icon_folder);

            // The checked state is set on every bind because recycled views would otherwise keep
            // the state of the row they last showed.
            holder.userSelect.setChecked(mSelectPosition == position);
            return convertView;
        }

        /**
         * Passing true resets the selection; the activity does this after every listing because an
         * old index would point at a different entry in the new list.
         */
        public void notifyDataSetChanged(boolean cleaerSelect) {
            if (cleaerSelect) {
                mSelectPosition = -1;
            }
            super.notifyDataSetChanged();
        }

        public OneOSFile getSelectFile() {
            // A position of -1 means no selection, and the confirm handler then falls back to
            // mCurPath.
            if (mSelectPosition == -1) {
                return null;
            }
            return mTreeList.get(mSelectPosition);
        }

        /**
         * Caches the row's child views in the view tag so recycled rows skip the findViewById
         * lookups.
         */
        private class ViewHolder {

            TextView userName;
            CheckBox userSelect;

            ImageView fileIcon;
        }
    }


}
