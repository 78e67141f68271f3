/*
 * Lets the user browse folders on the device and mark or unmark each one as a preferred directory
 * for one file type. Every load first fetches the preferred list into mPreferDirList and hands it
 * to the adapter, then lists the folders of mCurPath into mFileList. Ticking a folder's checkbox
 * asks for a title, looks up the folder's fid by path and adds it. Unticking one finds the
 * preferred entry with the same path and removes it, looking up the fid first when that entry's id
 * is negative. Every add or remove, whether it succeeds or fails, ends in a full reload. Back
 * steps up one folder at a time until "/", and only then leaves the screen.
 */
package com.lenovo.smartpan.ui.main.cloud.db;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.PrefreDirListAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileInfoAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSMangePrefreAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSPrefreListAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.PreferDir;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.io.File;
import java.util.ArrayList;

public class PrefreDirSettingActivity extends BaseActivity implements BaseFooterView.OnLoadListener,
        BaseHeaderView.OnRefreshListener {
    private static final String TAG = PrefreDirSettingActivity.class.getSimpleName();

    private LoginSession mLoginSession = null;
    private TitleBackLayout mTitleLayout;
    private EmptyLayout mEmptyLayout;
    private BaseHeaderView mRefreshHeaderView;
    private BaseFooterView mLoadMoreView;
    private PrefreDirListAdapter mAdapter;
    /**
     * Preferred entries of the current type; removePrefreDir matches against their paths, and the
     * adapter gets the list through setPreferDirList.
     */
    private ArrayList<PreferDir> mPreferDirList = new ArrayList<>();
    /**
     * Rows of the folder browser; adapter positions index into this list.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Replaced in initViews by the "ftype" extra from the starting intent.
     */
    private String mFileType = "pic";
    /**
     * The folder currently listed; a successful listing replaces it with the path the server
     * reports, and "/" is treated as the root where back exits.
     */
    private String mCurPath = "/";

    /**
     * 新增首选目录
     *
     * @param fid
     * @param title
     */
    private void add(int fid, String title) {
        final OneOSMangePrefreAPI api = new OneOSMangePrefreAPI(mLoginSession);
        api.setOnRequestListener(new OneOSMangePrefreAPI.OnRequestListener() {
            @Override
            public void onStart(String tag) {
                // Shows the loading dialog while the add request runs.
                showLoading(R.string.loading, true);

            }

            @Override
            public void onFailure(String method, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                // The lists are reloaded even on failure, so the screen is rebuilt from the
                // server's data rather than from the toggled checkbox.
                getPrefreDirList();
            }

            @Override
            public void onSuccess(String method) {
                dismissLoading();
                getPrefreDirList();
            }
        });
        // The API takes a list of fids; here it always holds one.
        ArrayList<Integer> fids = new ArrayList<>();
        fids.add(fid);
        api.add(fids, mFileType, title, "manual");
    }

    /**
     * 返回上一级
     *
     * @param curpath
     */
    private void backToParentDir(String curpath) {
        // Example: "/a/b/" gives "/a/", and "/a" gives "/".
        mCurPath = getParentPath(curpath);
        if (mCurPath.equals("/")) {
            getResources().getString(R.string.app_name);
        } else {
            int size = mCurPath.split("/").length;
            String dirName = mCurPath.split("/")[size - 1];
        }
        // Lists the parent folder; mCurPath is set again from the server's reply when the listing
        // succeeds.
        getFilelist(mCurPath);
    }

    /**
     * Looks up the fid of a single path, then calls add(fid, title) when isAdd is true or
     * remove(id, fid) otherwise; id is only used for removal and title only for adding.
     */
    private void getFid(final boolean isAdd, final int id, String path, final String title) {
        OneOSFileInfoAPI api = new OneOSFileInfoAPI(mLoginSession);
        api.setOnListener(new OneOSFileInfoAPI.OnListListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onFailure(String method, int errorNo, String strMsg) {
                // A failed lookup only closes the loading dialog; no toast appears and neither add
                // nor remove runs.
                dismissLoading();
            }

            @Override
            public void onSuccess(String method, ArrayList<OneOSFile> lstFileInfo) {
                // An empty result ends the flow silently, with no add or remove.
                if (EmptyUtils.isEmpty(lstFileInfo)) {
                    return;
                }
                // Only one path was sent, so the first entry is the folder in question.
                int fileId = lstFileInfo.get(0).getId();
                if (isAdd) {
                    add(fileId, title);
                } else {
                    remove(id, fileId);
                }
            }
        });

        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        api.checkPath(true, paths);
    }

    private void getFilelist(final String path) {
        OneOSListDirAPI api = new OneOSListDirAPI(mLoginSession, path);
        api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onFailure(String method, final int errorNo, String strMsg) {
                // invalid token: refresh it and retry
                if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    TokenManage.getInstance().refreshToken();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Stops the retry once the activity is finishing, so no request is
                            // made for a closing screen.
                            if (isFinishing()) {
                                return;
                            }
                            getFilelist(path);
                        }
                    }, 2000);
                } else {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                }

            }

            @Override
            public void onSuccess(String method, String curPath, ArrayList<OneOSFile> listFile) {
                dismissLoading();
                // Takes the path the server reports rather than the requested one, so later back
                // steps start from that path.
                mCurPath = curPath;
                mFileList.clear();
                if (!EmptyUtils.isEmpty(listFile)) {
                    mFileList.addAll(listFile);
                    mEmptyLayout.setVisibility(View.GONE);
                } else {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        api.list("dir");
    }

    private String getParentPath(String currPath) {
        // Drops one trailing separator so that lastIndexOf finds the parent's separator and not
        // the last character.
        if (currPath.endsWith(File.separator)) {
            currPath = currPath.substring(0, currPath.length() - 1);
        }
        int index = currPath.lastIndexOf(File.separator);
        // The result keeps its trailing separator; for "/a/b" the index is 2, which gives "/a/".
        // For "/" the result is "", but tryBackToParentDir never passes "/".
        return currPath.substring(0, index + 1);
    }

    /**
     * Shared entry point for resume, refresh, load-more and the end of each add or remove; does
     * nothing without a session.
     */
    private void getPrefreDirList() {
        if (mLoginSession == null) {
            return;
        }
        OneOSPrefreListAPI api = new OneOSPrefreListAPI(mLoginSession);
        api.setOnListener(new OneOSPrefreListAPI.OnListListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onFailure(String method, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }

            @Override
            public void onSuccess(String method, ArrayList<PreferDir> listFile) {
                // Success leaves the loading dialog open on purpose, since getFilelist opens its
                // own and closes it when the listing returns.
                mPreferDirList.clear();
                mPreferDirList.addAll(listFile);
                // The preferred list is handed over before the folders are listed, so it is
                // already in place when the listing reply calls notifyDataSetChanged.
                mAdapter.setPreferDirList(mPreferDirList);
                getFilelist(mCurPath);
            }
        });
        api.list("", mFileType);
    }

    private void initViews() {
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Overwrites the default type; every list, add and remove request sends this value.
            mFileType = startIntent.getStringExtra("ftype");
        }
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.prefre_set_dir);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title-bar back button behaves like the system back key: it goes up one
                // folder and only finishes at the root.
                if (!tryBackToParentDir()) {
                    finish();
                }
            }
        });

        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(this);
        mLoadMoreView = $(R.id.pull_load_more_footer);
        mLoadMoreView.setOnLoadListener(this);
        // The adapter shows mFileList, so every change to that list must be followed by a notify
        // call.
        mAdapter = new PrefreDirListAdapter(this, mLoginSession, mFileList);
        recyclerView = $(R.id.recycler_view, View.VISIBLE);
        RecyclerLinearLayoutManager linearLayoutManager = new RecyclerLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping a row makes its path the new folder being listed; both branches request
                // the same path.
                OneOSFile file = mAdapter.getItem(position);
                boolean isDir = file.isDirectory();
                String filePath = file.getPath();
                if (isDir) {
                    getFilelist(filePath);
                } else {
                    getFilelist(filePath);
                }
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.cb_select) {
                    CheckBox checkBox = (CheckBox) view;
                    // CompoundButton toggles before the click listeners run, so this is the state
                    // the user just selected.
                    boolean isChecked = checkBox.isChecked();
                    if (isChecked) {
                        String filePath = mFileList.get(position).getPath();
                        // A newly ticked folder needs a title before it can be added, so the
                        // dialog comes first.
                        showAddDialog(filePath);
                    } else {
                        // An unticked folder is removed right away, with no confirmation.
                        removePrefreDir(position);
                    }
                    Log.d(TAG, "onItemChildClick: isChecked is " + isChecked);
                }

            }
        });
    }

    /**
     * 删除首选目录
     *
     * @param id    首选目录id
     * @param fileId    fid
     */
    private void remove(int id, int fileId) {
        OneOSMangePrefreAPI api = new OneOSMangePrefreAPI(mLoginSession);
        api.setOnRequestListener(new OneOSMangePrefreAPI.OnRequestListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onFailure(String method, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                // Reloads even on failure, so the screen is rebuilt from the server's data.
                getPrefreDirList();
            }

            @Override
            public void onSuccess(String method) {
                dismissLoading();
                getPrefreDirList();
            }
        });
        // The entry id is sent as a string together with the fid, which is -1 when removePrefreDir
        // already had a non-negative id.
        api.remove(String.valueOf(id), fileId, mFileType);
    }

    private void removePrefreDir(int position) {
        String path = mFileList.get(position).getPath();
        for (PreferDir preferDir : mPreferDirList) {
            // Matches the exact path string, so "/a" and "/a/" are different folders here.
            if (preferDir.getDirInfo().getPath().equals(path)) {
                int id = preferDir.getId();
                int fid = -1;
                // Example: an entry with id -3 first has its fid looked up and is then removed
                // with id -3 and that fid; an entry with id 7 is removed at once with id 7 and fid
                // -1.
                if (id < 0) {
                    getFid(false, id, path, "");
                } else {
                    remove(id, fid);
                }
                // Stops at the first match; if no entry matches, no request is sent.
                break;
            }
        }
    }

    private void showAddDialog(final String path) {
        new LenovoDialog.Builder(this)
                .title(R.string.prefre_set_name)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Cancel sends no request and only redraws the rows.
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .input(getResources().getString(R.string.hint_input_title), "", false
                        , new LenovoDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                                String inputTitle = input.toString();
                                dialog.dismiss();
                                // The id argument is ignored when adding, so 0 is only a
                                // placeholder for the parameter.
                                getFid(true, 0, path, inputTitle);
                            }
                        })
                .show();
    }

    /**
     * Returns true after starting a move up one folder, and false at "/" so the caller can leave
     * the screen.
     */
    private boolean tryBackToParentDir() {
        if (!mCurPath.equals("/")) {
            backToParentDir(mCurPath);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!tryBackToParentDir()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews, since the adapter is built there with this session.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_prefre_dir_setting);
        initViews();
    }

    @Override
    public void onLoad(final BaseFooterView footerView) {
        // The load-more footer reloads both lists in full rather than fetching another page, after
        // a 300 ms delay.
        footerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getPrefreDirList();
            }
        }, 300);
    }

    @Override
    public void onRefresh(final BaseHeaderView headerView) {
        // Pull-to-refresh also reloads both lists after a 300 ms delay.
        headerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getPrefreDirList();
            }
        }, 300);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so the first load of both lists starts here.
        getPrefreDirList();
    }
}
