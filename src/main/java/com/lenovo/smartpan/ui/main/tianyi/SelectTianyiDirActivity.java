/*
 * Lets the user browse the cloud's folders and pick one as a target. Opened folders form a stack
 * in mPushList: tapping a row pushes it, back pops it, and each change calls getFolderList.
 * getFolderList titles the screen after the top folder and lists that folder's subfolders into
 * mFileList, the same list the adapter draws. Confirm returns the checked row, or else the current
 * folder, through doManage. A new folder is created inside the current one, and the listing is
 * then reloaded.
 */
package com.lenovo.smartpan.ui.main.tianyi;

import android.content.Intent;
import android.os.Bundle;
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

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.baidu.BaiduInfo;
import com.lenovo.smartpan.model.baidu.TianyiFileInfo;
import com.lenovo.smartpan.model.serverapi.tianyi.ServerTYCreateDirAPI;
import com.lenovo.smartpan.model.serverapi.tianyi.ServerTYFileListAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Folder picker for the Tianyi cloud (target of UploadToBaiduActivity with cloud type 1). Folders
 * are opened by id; the chosen folder goes back with RESULT_OK as the extras "path" (its cloud
 * path, "/" for the root) and "fid" (its id, ROOT_ID for the root). Cancel, and back at the root,
 * finish without a result.
 */
public class SelectTianyiDirActivity extends BaseActivity {

    private static final String TAG = "SelectTianyiDirActivity";
    /** Folder id that lists the root. */
    private static final long ROOT_LIST_ID = -10000;
    /** Folder id of the root as a target (create-folder parent, upload target). */
    private static final long ROOT_ID = -9999;

    /**
     * Read once in onCreate; while it is null no request is sent, and the screen stays on an empty
     * list with the buttons enabled.
     */
    private BaiduInfo mTianyiInfo;
    // Opened folders, the last one is the current folder; empty at the root.
    private ArrayList<TianyiFileInfo> mPushList = new ArrayList<>();
    /**
     * The adapter holds this same list object, so clearing and refilling it here shows once the
     * adapter is notified.
     */
    private ArrayList<TianyiFileInfo> mFileList = new ArrayList<>();
    private SelectTianyiDirListAdapter mAdapter;
    private RelativeLayout mNewFolderBtn;
    private Button mPasteBtn;
    private TextView mTitleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_select_file);
        mTianyiInfo = LoginManage.getInstance().getBaiduInfo();
        initViews();
    }

    private void initViews() {
        TextView tv = findViewById(R.id.txt_title);
        tv.setText(R.string.title_select_folder);
        mTitleTv = $(R.id.txt_dir_name);
        mPasteBtn = findViewById(R.id.btn_paste);
        mPasteBtn.setText(R.string.confirm);
        // Stays disabled until the first listing finishes, successfully or not, in
        // notifyRefreshComplete.
        mPasteBtn.setEnabled(false);
        mPasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checked row wins; with nothing checked, the current folder itself is returned.
                TianyiFileInfo selectFile = mAdapter.getSelectFile();
                if (selectFile == null) {
                    selectFile = getCurFolder();
                }
                // Only reached at the root with nothing checked: the root goes back as "/" with
                // ROOT_ID, not the listing id ROOT_LIST_ID.
                if (selectFile == null) {
                    doManage("/", ROOT_ID);
                } else {
                    doManage(selectFile.getPath(), selectFile.getId());
                }
            }
        });
        tv = findViewById(R.id.txt_cancel);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageButton btn = findViewById(R.id.ibtn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the system back key: climb one level, and leave without a result
                // only from the root.
                if (!tryBackToParentDir()) {
                    finish();
                }
            }
        });

        mNewFolderBtn = findViewById(R.id.btn_new_folder);
        mNewFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LenovoDialog.Builder(SelectTianyiDirActivity.this).title(R.string.tip_new_folder)
                        .positive(R.string.confirm)
                        .negative(R.string.cancel)
                        .onNegative(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .input(getResources().getString(R.string.hint_new_folder), "", false, new LenovoDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                                // Surrounding spaces are dropped, and a blank name creates
                                // nothing, though the dialog still closes.
                                String txt = input.toString().trim();
                                if (!EmptyUtils.isEmpty(txt)) {
                                    createFolder(txt);
                                }
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        TextView emptyView = findViewById(R.id.txt_empty);
        ListView listView = findViewById(R.id.listview);
        listView.setEmptyView(emptyView);
        listView.setVisibility(View.VISIBLE);
        mAdapter = new SelectTianyiDirListAdapter(mFileList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only checking a row enables confirm; unchecking leaves the button as it is.
                if (mAdapter.getSelectFile() != null) {
                    mPasteBtn.setEnabled(true);
                }
            }
        });
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row itself opens the folder; checking it for confirm goes through
                // the row's check box instead.
                TianyiFileInfo info = mFileList.get(position);
                if (info != null) {
                    // The push must come first, because getFolderList reads the current folder
                    // from the top of the stack.
                    mPushList.add(info);
                    getFolderList();
                }
            }
        });
        getFolderList();
    }

    private TianyiFileInfo getCurFolder() {
        return EmptyUtils.isEmpty(mPushList) ? null : mPushList.get(mPushList.size() - 1);
    }

    private void getFolderList() {
        updateTitle();
        // Called before the null check so the title still follows the stack when no listing can be
        // fetched.
        if (mTianyiInfo == null) {
            notifyRefreshComplete();
            return;
        }
        TianyiFileInfo folder = getCurFolder();
        // Example: with stack [A, B], B's id is listed; with an empty stack, ROOT_LIST_ID is
        // listed instead.
        long folderId = folder == null ? ROOT_LIST_ID : folder.getId();
        ServerTYFileListAPI api = new ServerTYFileListAPI(mTianyiInfo.getAccessToken());
        api.setOnListener(new ServerTYFileListAPI.OnFileListListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, int pageNo, ArrayList<TianyiFileInfo> dirList, ArrayList<TianyiFileInfo> fileList) {
                dismissLoading();
                // Files in the answer are dropped and only folders are shown; on failure the old
                // rows stay in place.
                mFileList.clear();
                if (!EmptyUtils.isEmpty(dirList)) {
                    mFileList.addAll(dirList);
                }
                notifyRefreshComplete();
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
                notifyRefreshComplete();
            }
        });
        api.list(folderId, 1, 1000, 0);
    }

    private void createFolder(String name) {
        if (mTianyiInfo == null) {
            return;
        }
        TianyiFileInfo folder = getCurFolder();
        // A folder made at the root gets ROOT_ID as its parent, while the root is listed with
        // ROOT_LIST_ID.
        long parentId = folder == null ? ROOT_ID : folder.getId();
        ServerTYCreateDirAPI api = new ServerTYCreateDirAPI(mTianyiInfo.getAccessToken(), parentId, name);
        api.setOnListener(new ServerTYCreateDirAPI.OnCreateListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag) {
                ToastHelper.showToast(R.string.new_folder_success);
                // Reloads the folder shown now, so the new folder appears and any checked row is
                // cleared.
                getFolderList();
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
            }
        });
        api.create();
    }

    private void notifyRefreshComplete() {
        // Runs on every listing outcome, so confirm and new-folder are usable even after a failed
        // load.
        mPasteBtn.setEnabled(true);
        mNewFolderBtn.setEnabled(true);
        mPasteBtn.setAlpha(1.0f);
        mNewFolderBtn.setAlpha(1.0f);
        // The check is cleared with each new listing; otherwise the old position would point at a
        // different folder in the new list.
        mAdapter.notifyDataSetChanged(true);
    }

    private void updateTitle() {
        TianyiFileInfo folder = getCurFolder();
        mTitleTv.setText(folder == null ? getString(R.string.item_tool_tianyi) : folder.getName());
    }

    @Override
    public void onBackPressed() {
        if (!tryBackToParentDir()) {
            finish();
        }
    }

    private boolean tryBackToParentDir() {
        if (!EmptyUtils.isEmpty(mPushList)) {
            // Example: stack [A, B] becomes [A] and A is listed; from [A], the root is listed;
            // from an empty stack, false makes the caller finish.
            mPushList.remove(mPushList.size() - 1);
            getFolderList();
            return true;
        }
        return false;
    }

    private void doManage(String path, long fid) {
        Intent intent = new Intent();
        // The caller reads "path" and "fid" from the result; with RESULT_OK both are always set.
        intent.putExtra("path", path);
        intent.putExtra("fid", fid);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Folder rows with a check box; one folder at most is checked.
     */
    public class SelectTianyiDirListAdapter extends BaseAdapter {

        /**
         * Shares the activity's mFileList, so positions here index the same rows the activity
         * reads on click.
         */
        private List<TianyiFileInfo> mTreeList;
        // -1 means nothing is checked
        private int mSelectPosition = -1;
        private View.OnClickListener mListener;

        public SelectTianyiDirListAdapter(List<TianyiFileInfo> list, View.OnClickListener listener) {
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
                convertView = LayoutInflater.from(SelectTianyiDirActivity.this)
                        .inflate(R.layout.item_listview_tree_view, null);
                holder = new ViewHolder();
                holder.userName = convertView.findViewById(R.id.file_name);
                holder.userSelect = convertView.findViewById(R.id.file_select);
                holder.fileIcon = convertView.findViewById(R.id.file_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.userName.setText(mTreeList.get(position).getName());
            // The listener is set again on each bind because recycled row views must capture the
            // position they now show.
            holder.userSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the checked box unchecks it (-1); tapping another moves the single
                    // check there, and the redraw unchecks the old row.
                    mSelectPosition = mSelectPosition == position ? -1 : position;
                    notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onClick(v);
                    }
                }
            });
            holder.fileIcon.setImageResource(R.drawable.file_icon_folder);
            // Recycled views would keep a stale check state if it were not set on every bind.
            holder.userSelect.setChecked(mSelectPosition == position);
            return convertView;
        }

        private class ViewHolder {
            TextView userName;
            CheckBox userSelect;
            ImageView fileIcon;
        }

        public void notifyDataSetChanged(boolean isReset) {
            if (isReset) {
                // With false, only a redraw happens and the checked position is kept.
                mSelectPosition = -1;
            }
            notifyDataSetChanged();
        }

        public TianyiFileInfo getSelectFile() {
            // The bound check guards against a position left over after the list shrank without a
            // reset.
            return mSelectPosition == -1 || mSelectPosition >= mTreeList.size() ? null : mTreeList.get(mSelectPosition);
        }
    }
}
