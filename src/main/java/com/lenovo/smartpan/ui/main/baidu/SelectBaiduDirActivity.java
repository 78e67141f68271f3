/*
 * Lets the user browse folders in the linked cloud drive and pick one, which is returned to the
 * caller as the "path" extra. The access token and device id saved in LoginManage during
 * authorization are read once at start and sent with every list and create request. Every move
 * between folders (start, row tap, back, after creating a folder) goes through
 * getFileTreeFromServer. It sets mCurPath, updates the title and replaces the contents of
 * mFileList, which the adapter shares by reference, so each response only has to call
 * notifyRefreshComplete. Back steps to the parent folder until the path is "/", then closes the
 * screen.
 */
package com.lenovo.smartpan.ui.main.baidu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.lenovo.smartpan.model.baidu.BaiduFileInfo;
import com.lenovo.smartpan.model.baidu.BaiduInfo;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDCreateAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDFileListAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectBaiduDirActivity extends BaseActivity {

    private static final String TAG = "SelectBaiduDirActivity";

    /**
     * Holds the access token and device id that every server call on this screen sends.
     */
    private BaiduInfo mBaiduInfo;

    /**
     * Path of the folder now listed. It starts from a string resource and is what confirm returns
     * when no row is checked.
     */
    private String mCurPath;

    private RelativeLayout mNewFolderBtn;

    public SelectBaiduDirListAdapter mAdapter;
    /**
     * This is the same list object the adapter reads, so clearing and refilling it here changes
     * the rows once notifyDataSetChanged runs.
     */
    private ArrayList<BaiduFileInfo> mFileList = new ArrayList<>();

    private Button mPasteBtn;

    private TextView mTitleTv;

    private final Handler mRetryHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_select_file);
        mCurPath = getResources().getString(R.string.txt_baidu_path);
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Removes pending retry runnables so a delayed getFileTreeFromServer cannot run after the
        // activity is destroyed.
        mRetryHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initViews() {
        TextView tv = findViewById(R.id.txt_title);
        mTitleTv = $(R.id.txt_dir_name);
        mTitleTv.setText(getResources().getString(R.string.txt_from_smart_pan));
        tv.setText(R.string.title_select_folder);
        mPasteBtn = findViewById(R.id.btn_paste);
        mPasteBtn.setText(R.string.confirm);
        mPasteBtn.setEnabled(false);
        mPasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checked row takes priority over the folder being viewed; with nothing checked,
                // the current folder itself is the answer.
                BaiduFileInfo selectFile = mAdapter.getSelectFile();
                String path = selectFile == null ? mCurPath : selectFile.getPath();
                doManage(path);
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
                if (tryBackToParentDir()) {
                } else {
                    finish();
                }
            }
        });

        mNewFolderBtn = findViewById(R.id.btn_new_folder);
        mNewFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LenovoDialog.Builder(SelectBaiduDirActivity.this).title(R.string.tip_new_folder)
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
                                String txt = input.toString();
                                // replaceFirst takes a regular expression, so "." matches any
                                // character. Here it drops the first character, which is the
                                // leading point that startsWith found.
                                if (txt.startsWith(getString(R.string.txt_point))) {
                                    txt = txt.replaceFirst(".", "");
                                }
                                createFolder(txt);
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
        // Checkbox clicks reach this listener after the adapter has updated its selection, so
        // getSelectFile already reflects the click.
        mAdapter = new SelectBaiduDirListAdapter(mFileList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter.getSelectFile() != null) {
                    mPasteBtn.setEnabled(true);
                }
            }
        });

        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row opens it as a folder whether or not its checkbox is checked; every
                // row is treated as a folder.
                BaiduFileInfo info = mFileList.get(position);
                if (info != null) {
                    getFileTreeFromServer(info.getPath());
                }
            }
        });
        // Clears any selection before the first listing arrives.
        mAdapter.notifyDataSetChanged(true);
        getFileTreeFromServer(mCurPath);
        setTittle();
    }


    private void createFolder(String name) {
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();

        ServerBDCreateAPI api = new ServerBDCreateAPI(accessToken, deviceId);
        api.setOnListener(new ServerBDCreateAPI.OnCreateListener() {
            @Override
            public void onStart(String tag) {

            }


            @Override
            public void onSuccess(String tag) {
                ToastHelper.showToast(R.string.new_folder_success);
                // The current folder is listed again so the new folder appears.
                getFileTreeFromServer(mCurPath);
            }

            @Override
            public void onFailure(String tag, int errorno, String msg) {
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorno, msg));
            }
        });

        // Joins the name to the current folder: at "/" the name "docs" gives "/docs", and in
        // "/apps" it gives "/apps/docs".
        String path = "/" + name;
        if (!mCurPath.equals("/")) {
            path = mCurPath + "/" + name;
        }
        api.create(path);
    }

    /**
     * This retries every 2000 ms for as long as the token refresh lasts, with no limit on
     * attempts. The Handler is bound to the looper of the thread that created the activity.
     */
    private void getFileTreeFromServer(String path) {

        // Token is being refreshed: retry later
        if (isNeedRefreshToken()) {
            // The path is captured, so the retry lists the same folder even if mCurPath changes in
            // the meantime.
            mRetryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFileTreeFromServer(path);
                }
            }, 2000);
            return;
        }

        // An empty path sends no request; isRootPath fills the list itself.
        if (isRootPath(path)) {
            return;
        }
        mCurPath = path;
        setTittle();

        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDFileListAPI api = new ServerBDFileListAPI(accessToken, deviceId);

        api.setOnListener(new ServerBDFileListAPI.OnFileListListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, int total, ArrayList<BaiduFileInfo> list) {
                // mFileList is replaced rather than appended to, so each folder shows only its own
                // children. An empty or missing list leaves it empty and the empty view shows.
                dismissLoading();
                mFileList.clear();
                if (!EmptyUtils.isEmpty(list)) {
                    mFileList.addAll(list);
                }
                notifyRefreshComplete(true);
            }

            @Override
            public void onFailure(String tag, int errorno, String msg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorno, msg));
                // Runs on failure too, so buttons and selection are reset. The list still holds
                // the previous folder's rows.
                notifyRefreshComplete(true);
            }
        });
        api.list(path, 0, 1000, 1);
    }

    /**
     * Only an empty path triggers this. It sets mCurPath to that value and shows one entry
     * pointing at a fixed root path, so tapping that entry lists it.
     */
    private boolean isRootPath(String path) {
        if (EmptyUtils.isEmpty(path)) {
            this.mCurPath = path;
            mFileList.clear();
            BaiduFileInfo info = new BaiduFileInfo("/oneapi/app/netdisk/baidu",
                    getResources().getString(R.string.item_tool_baidu));
            mFileList.add(info);
            notifyRefreshComplete(true);
            return true;
        }

        return false;
    }

    private void notifyRefreshComplete(boolean isReset) {
        // A null mCurPath disables both buttons and dims them to 60% opacity. Any other value
        // enables them at full opacity even with no row checked, because confirm then returns the
        // current folder.
        if (mCurPath != null) {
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
        mAdapter.notifyDataSetChanged(isReset);
    }


    /**
     * Keeps the trailing separator. For "/apps/a/b" the last separator is at index 7, so the
     * result is "/apps/a/", and "/apps" gives "/". A trailing separator is stripped first, so
     * "/apps/a/" gives "/apps/".
     */
    private String getParentPath(String currentPath) {
        if (currentPath.endsWith(File.separator)) {
            currentPath = currentPath.substring(0, currentPath.length() - 1);
        }
        int i = currentPath.lastIndexOf(File.separator);
        return currentPath.substring(0, i + 1);
    }


    private void setTittle() {
        mTitleTv.setText(R.string.title_baidu_yun_file);
        // The title is the last path segment: "/apps/a/" splits into "", "apps" and "a" because
        // split drops trailing empty strings, so it shows "a". An empty path or "/" shows the
        // service label instead.
        String name = EmptyUtils.isEmpty(mCurPath) || mCurPath.equalsIgnoreCase("/")?
                getResources().getString(R.string.item_tool_baidu) : mCurPath.split("/")[mCurPath.split("/").length-1];
        mTitleTv.setText(name);
    }

    @Override
    public void onBackPressed() {
        if (tryBackToParentDir()) {
        } else {
            finish();
        }
    }

    public boolean tryBackToParentDir() {
        // Returns false only at "/", which is how both back handlers know to close the screen
        // instead.
        if (!mCurPath.equals("/")) {
            backToParentDir(mCurPath);
            return true;
        }
        return false;
    }

    private void backToParentDir(String currentPath) {
        String path = getParentPath(currentPath);
        Log.d(TAG, "----Parent Path: " + path + "------");
        mCurPath = path;
        getFileTreeFromServer(mCurPath);
    }


    private void doManage(String path) {
        Intent intent = new Intent();
        intent.putExtra("path", path);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * 内部类
     */
    public class SelectBaiduDirListAdapter extends BaseAdapter {

        private List<BaiduFileInfo> mTreeList;

        /**
         * Index into mTreeList of the checked row, or -1 for none. Because it is a position, it is
         * cleared whenever the list is replaced, through notifyDataSetChanged(true).
         */
        private int mSelectPosition = -1;

        private View.OnClickListener mListener;

        public SelectBaiduDirListAdapter(List<BaiduFileInfo> list, View.OnClickListener listener) {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater
                        .from(SelectBaiduDirActivity.this).inflate(
                                R.layout.item_listview_tree_view, null);
                holder = new ViewHolder();
                holder.userName = convertView
                        .findViewById(R.id.file_name);
                holder.userSelect = convertView
                        .findViewById(R.id.file_select);
                holder.fileIcon = convertView
                        .findViewById(R.id.file_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.userName.setText(mTreeList.get(position).getFilename());
            holder.userSelect.setVisibility(View.GONE);
            // The listener is set on each bind so it captures this row's position even when the
            // view is recycled. Clicking the checked row unchecks it, and clicking any other row
            // moves the check there.
            holder.userSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
            // Checked state comes from mSelectPosition rather than the reused view, so at most one
            // row appears checked.
            holder.userSelect.setChecked(mSelectPosition == position);
            return convertView;
        }

        private class ViewHolder {
            TextView userName;
            CheckBox userSelect;
            ImageView fileIcon;
        }

        /**
         * When isReset is true the selection is cleared before redrawing; every call on this
         * screen passes true.
         */
        public void notifyDataSetChanged(boolean isReset) {
            if (isReset) {
                mSelectPosition = -1;
            }
            notifyDataSetChanged();
        }

        public BaiduFileInfo getSelectFile() {
            if (mSelectPosition == -1) {
                return null;
            } else {
                return mTreeList.get(mSelectPosition);
            }
        }
    }
}
