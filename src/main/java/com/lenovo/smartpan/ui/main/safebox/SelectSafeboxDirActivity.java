/*
 * Lets the user browse folders inside the safe box and hand one back to the caller as the "path"
 * result. Browsing starts from a synthetic root holding a single "/.SafeBox/" entry. Tapping a row
 * lists that path from the device; once the listing arrives, mCurPath, the title and the shared
 * mFileList are replaced, with the entries sorted by name. Back moves to the parent folder until
 * "/.SafeBox/" is reached, then closes. Confirm returns the checked row's path if a row is
 * selected, and otherwise the current folder. New folder creates a directory in the current folder
 * and reloads it.
 */
package com.lenovo.smartpan.ui.main.safebox;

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

public class SelectSafeboxDirActivity extends BaseActivity {
    private static final String TAG = "SelectSafeActivity";

    /**
     * Null at the start, which stands for the synthetic root; it changes only when a listing
     * succeeds or the root is drawn.
     */
    private String mCurPath = null;

    private TextView mTitleTipView;
    private Button mPasteBtn;
    private TextView mEmptyView;
    private TextView mTitleTv;
    private RelativeLayout mListLayout;
    private ListView mListView;
    private RelativeLayout mNewFolderBtn;
    /**
     * The same list object is handed to the adapter, so clearing and refilling it here is what the
     * list view shows after a notify.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<OneOSFile>();
    public SelectCloudListAdapter mAdapter;
    private LoginSession mLoginSession;
    private String mSafeboxRootDirShownName = null;
    /**
     * Holds pending token-wait retries; onDestroy removes all its callbacks so none reload after
     * the screen is gone.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_select_file);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        Intent intent = getIntent();
        if (intent != null) {
            ArrayList<OneOSFile> files = (ArrayList<OneOSFile>) intent.getSerializableExtra("files");
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initViews() {
        mSafeboxRootDirShownName = getString(R.string.item_type_safe);
        mListLayout = (RelativeLayout) findViewById(R.id.layout_list);
        mTitleTipView = (TextView) findViewById(R.id.txt_title);
        mTitleTv = $(R.id.txt_dir_name);
        mTitleTipView.setText(R.string.title_select_folder);
        mPasteBtn = (Button) findViewById(R.id.btn_paste);
        mPasteBtn.setText(R.string.confirm);
        // Disabled until a listing or a selection enables it, so nothing can be returned from the
        // empty start state.
        mPasteBtn.setEnabled(false);

        mPasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OneOSFile oneOSFile = mAdapter.getSelectFile();
                // With a row checked, that row's path wins; otherwise the folder being shown is
                // returned.
                String targetPath = oneOSFile == null ? mCurPath : oneOSFile.getPath();
                doManage(targetPath);
            }
        });

        TextView cancelTv = (TextView) findViewById(R.id.txt_cancel);
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageButton btnBack = (ImageButton) findViewById(R.id.ibtn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the safe box top, or at the synthetic root, there is no parent to load, so
                // the screen closes.
                if (!tryBackToParentDir()) {
                    finish();
                }
            }
        });

        mNewFolderBtn = (RelativeLayout) findViewById(R.id.btn_new_folder);
        mNewFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OneOSFileManage(SelectSafeboxDirActivity.this, mLoginSession, mListLayout, new OneOSFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean isSuccess, String fileName) {
                        // Reloads whatever the outcome, so a failed creation still refreshes the
                        // current listing.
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
                // Only ever enables confirm; clearing the check does not disable it again.
                if (SelectSafeboxDirActivity.this.mAdapter.getSelectFile() != null) {
                    mPasteBtn.setEnabled(true);
                }
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row opens it as a folder rather than selecting it; the new listing
                // also clears any selection.
                OneOSFile oneOSFile = mFileList.get(position);
                if (oneOSFile != null) {
                    getFileTreeFromServer(oneOSFile.getPath());
                }
            }
        });
        mAdapter.notifyDataSetChanged(true);
        getFileTreeFromServer(mCurPath);
    }

    private void getFileTreeFromServer(final String path) {
        // While a token refresh is pending, the same path is retried every 2 seconds until it is
        // no longer needed or the screen is destroyed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFileTreeFromServer(path);
                }
            }, 2000);
        } else {
            // An empty or null path draws the synthetic root locally and skips the request.
            if (isRootPath(path)) return;

            OneOSListDirAPI oneOSListDirAPI = new OneOSListDirAPI(mLoginSession, path);
            oneOSListDirAPI.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
                @Override
                public void onStart(String url) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String url, String dirPath, int total, int start, int end, ArrayList<OneOSFile> fileList) {
                    dismissLoading();
                    // The folder path reported in the callback, not the requested one, becomes the
                    // new current folder.
                    mCurPath = dirPath;
                    setTittle();
                    mFileList.clear();
                    if (!EmptyUtils.isEmpty(fileList)) {
                        mFileList.addAll(fileList);
                    }
                    // Sorting follows the copy, so the adapter sees the entries in
                    // OneOSFileNameComparator order.
                    Collections.sort(mFileList, new OneOSFileNameComparator());
                    notifyRefreshComplete(true);
                }

                @Override
                public void onFailure(String url, int errorNo, String errorMsg) {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errorMsg));
                    // On failure mCurPath and the list stay as before, but the selection is still
                    // cleared.
                    notifyRefreshComplete(true);
                }
            });
            oneOSListDirAPI.list("dir");
        }
    }

    /**
     * Returns true after drawing the root itself. The list then holds one entry with path
     * "/.SafeBox/" and the shown name from resources, and mCurPath takes the given empty or null
     * value.
     */
    private boolean isRootPath(String path) {
        if (EmptyUtils.isEmpty(path)) {
            mCurPath = path;
            mFileList.clear();
            OneOSFile mySafeboxTreeItemDto = new OneOSFile();
            mySafeboxTreeItemDto.setPath("/.SafeBox/");
            mySafeboxTreeItemDto.setName(mSafeboxRootDirShownName);
            mFileList.add(mySafeboxTreeItemDto);
            notifyRefreshComplete(true);
            return true;
        } else {
            return false;
        }
    }

    private void notifyRefreshComplete(boolean isClearSelect){
        // Confirm and new folder are usable only when a current folder is known; at the null start
        // they are disabled and dimmed to 0.6 alpha.
        if(mCurPath != null){
            setBtnView(true);
        } else {
            setBtnView(false);
        }
        mAdapter.notifyDataSetChanged(isClearSelect);
    }

    private void setBtnView(boolean status) {
        if (status) {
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

    private void setTittle() {
        String title;
        if (EmptyUtils.isEmpty(mCurPath)
                || mCurPath.equalsIgnoreCase("/.SafeBox/")) {
            title = getResources().getString(R.string.item_type_safe);
        } else {
            if (mCurPath.equals("/.SafeBox/")) {
                title = getResources().getString(R.string.item_type_safe);
            } else {
                // Uses the last path segment. For example, "/.SafeBox/a/b/" splits into "",
                // ".SafeBox", "a", "b" because split drops trailing empty strings, giving "b".
                title = mCurPath.split("/")[mCurPath.split("/").length - 1];
            }
        }
        mTitleTv.setText(title);
    }

    @Override
    public void onBackPressed() {
        if (!tryBackToParentDir()) {
            finish();
        }
    }

    public boolean tryBackToParentDir() {
        if (!EmptyUtils.isEmpty(mCurPath)) {
            // The safe box top is the upper limit; returning false lets the caller close the
            // screen instead of leaving the box.
            if (mCurPath.equalsIgnoreCase("/.SafeBox/")) {
                return false;
            }
            // The current path and title change only once the parent listing is loaded.
            getFileTreeFromServer(getParentPath(mCurPath));
            setTittle();
            return true;
        }
        return false;
    }

    /**
     * Drops one trailing separator, then keeps everything up to and including the previous one.
     * For example, "/.SafeBox/a/b/" becomes "/.SafeBox/a/b" and then "/.SafeBox/a/". A path with
     * no separator yields the empty string, which the loader treats as the root.
     */
    private String getParentPath(String path) {
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }

    /**
     * Hands the chosen path back under "path" with RESULT_OK and closes, so the caller receives it
     * in its activity result.
     */
    private void doManage(String targetPath) {
        Intent intent = new Intent();
        intent.putExtra("path", targetPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Single-choice adapter: mSelectPosition is the checked row, or -1 for none, and it is kept
     * across notifies unless a caller asks to clear it.
     */
    public class SelectCloudListAdapter extends BaseAdapter {
        private List<OneOSFile> mTreeList;
        private int mSelectPosition = -1;
        private View.OnClickListener mListener;

        public SelectCloudListAdapter(List<OneOSFile> list, View.OnClickListener listener) {
            this.mTreeList = list;
            this.mListener = listener;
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectSafeboxDirActivity.this).inflate(R.layout.item_listview_tree_view, null);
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
            // Tapping the checked row's box unchecks it and tapping another row's box moves the
            // check; the listener then runs so the activity can react.
            holder.userSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectPosition == position) {
                        mSelectPosition = -1;
                    } else {
                        mSelectPosition = position;
                    }
                    SelectCloudListAdapter.this.notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onClick(v);
                    }
                }
            });

            holder.fileIcon.setImageResource(R.drawable.file_icon_folder);
            // The check state is set again on every bind because recycled rows keep the previous
            // row's state.
            holder.userSelect.setChecked(mSelectPosition == position);
            return convertView;
        }

        public void notifyDataSetChanged(boolean isClear) {
            if(isClear){
                mSelectPosition = -1;
            }
            notifyDataSetChanged();
        }

        /**
         * The selection is kept as an index, so it is valid only while the list is unchanged; the
         * refreshes in this screen pass true to clear it first.
         */
        public OneOSFile getSelectFile(){
            if(mSelectPosition == -1){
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
