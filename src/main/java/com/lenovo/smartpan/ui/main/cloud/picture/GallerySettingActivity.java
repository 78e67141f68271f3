/*
 * Lets the user browse the device's folders and mark or unmark each one as a gallery directory for
 * one file type. On resume or refresh the gallery list is fetched first and given to the adapter.
 * Only then is the current folder mCurPath listed, so each row can be compared with the existing
 * galleries. Checking a row asks for a title, resolves the folder's fid through a path lookup and
 * adds it. Unchecking removes it, resolving the fid first when the gallery id is negative; after a
 * successful add or remove the whole chain reloads. Back navigation climbs one folder at a time
 * until "/" is reached.
 */
package com.lenovo.smartpan.ui.main.cloud.picture;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.lenovo.smartpan.model.adapter.GalleryDirListAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileInfoAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSGalleryListAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSMangeGalleryAPI;
import com.lenovo.smartpan.model.oneos.bean.GalleryDir;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;

import java.io.File;
import java.util.ArrayList;

public class GallerySettingActivity extends BaseActivity implements BaseFooterView.OnLoadListener, BaseHeaderView.OnRefreshListener {
    private static final String TAG = "GallerySettingActivity";

    /**
     * Read once in onCreate from LoginManage. When it is null, getGalleryDirList returns early and
     * nothing is loaded.
     */
    private LoginSession mLoginSession = null;
    private TitleBackLayout mTitleLayout;
    private PullRefreshLayout mPullRefreshLayout;
    private BaseHeaderView mRefreshHeaderView;
    private BaseFooterView mRefreshFooterView;
    private EmptyLayout mEmptyLayout;
    /**
     * Gallery entries from the server. They tell which listed folders are already galleries and
     * supply the id to remove.
     */
    private ArrayList<GalleryDir> mGalleryDirList = new ArrayList<>();
    /**
     * Folders of the current directory. The adapter is built on this same list, so it is only
     * cleared and refilled, never reassigned.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private GalleryDirListAdapter mAdapter;
    /**
     * Server-side type name sent with every gallery-list, add and remove request.
     */
    private String mFileType = "pic";

    /**
     * Starts at the root. It is updated from the server's reply in getFileList, and set ahead of
     * the reply when going up.
     */
    private String mCurPath = "/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_prefre_dir_setting);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume repeats the full chain, gallery list then the listing of mCurPath, so
        // returning to this screen keeps the folder the user was in.
        getGalleryDirList();
    }

    @Override
    public void onBackPressed() {
        // System back first climbs one folder; the activity closes only when it is already at "/".
        if (!tryBackToParentDir()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh(BaseHeaderView header) {
        // Same 300 ms delayed full reload as the header listener set in initViews.
        header.postDelayed(new Runnable() {
            @Override
            public void run() {
                getGalleryDirList();
            }
        }, 300);
    }

    @Override
    public void onLoad(BaseFooterView footer) {
        footer.postDelayed(new Runnable() {
            @Override
            public void run() {
                getGalleryDirList();
            }
        }, 300);
    }

    private void initViews() {
        Intent intent = getIntent();
        if(intent != null){
            // getStringExtra returns null when the extra is absent, and that value then replaces
            // the "pic" default.
            mFileType = intent.getStringExtra("ftype");
        }

        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.prefre_set_dir);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!tryBackToParentDir()) {
                    finish();
                }
            }
        });
        // 空内容显示
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_gallery);
        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getGalleryDirList();
                    }
                }, 300);
            }
        });
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView footer) {
                footer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getGalleryDirList();
                        ToastHelper.showToast(R.string.all_loaded);
                        mRefreshFooterView.stopLoad();
                    }
                }, 300);
            }
        });
        initAdapter();
    }

    private void initAdapter() {
        mAdapter = new GalleryDirListAdapter(this, mLoginSession, mFileList);
        RecyclerView recyclerView = $(R.id.recycler_view, View.VISIBLE);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // A null item is ignored; otherwise the tap opens that folder.
                OneOSFile file = mAdapter.getItem(position);
                if (file == null) {
                    return;
                }
                String path = file.getPath();
                // Opening a folder only requests its listing; mCurPath changes when that listing
                // succeeds.
                getFileList(path);
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if(view.getId() == R.id.cb_select){
                    CheckBox checkBox = (CheckBox) view;
                    // The CheckBox has already flipped when this runs, so isChecked is the new
                    // state. A newly checked box is flipped back at once and stays unchecked until
                    // an add succeeds and a reload redraws the rows. A box that is now unchecked
                    // starts removal directly.
                    if (checkBox.isChecked()) {
                        String path = mFileList.get(position).getPath();
                        checkBox.toggle();
                        showAddDialog(path);
                    } else {
                        removeGalleryDir(position);
                    }
                }
            }
        });
    }

    private void getGalleryDirList() {
        if (mLoginSession == null) {
            return;
        }	// 获取服务器默认相册列表
        OneOSGalleryListAPI api = new OneOSGalleryListAPI(mLoginSession);
        api.setOnListener(new OneOSGalleryListAPI.OnListListener() {
            @Override
            public void onStart(String tag) {
                // On success this dialog is not dismissed here; it stays up through the follow-on
                // folder listing, which dismisses it.
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, ArrayList<GalleryDir> list) {
                mGalleryDirList.clear();
                mGalleryDirList.addAll(list);
                // The list is handed to the adapter before the folder listing starts, so rows
                // bound afterwards can be compared against the current gallery set.
                mAdapter.setGalleryDirList(mGalleryDirList);
                getFileList(mCurPath);
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                dismissLoading();
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                String msg = HttpErrorNo.getDeviceMsg(errorNo, strMsg);
                ToastHelper.showToast(msg);
            }
        });
        // Only galleries of the type in mFileType are requested.
        api.list("", mFileType);
    }

    /**
     * 获取文件列表
     */
    private void getFileList(final String path) {
        // 获取指定目录文件列表
        OneOSListDirAPI api = new OneOSListDirAPI(mLoginSession, path);
        api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, String curPath, int pageIndex, int pageNum, int pageTotal , ArrayList<OneOSFile> list) {
                dismissLoading();
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                // mCurPath follows the path the reply reports, so back navigation starts from the
                // folder actually listed.
                mCurPath = curPath;
                mFileList.clear();
                // An empty folder hides the pull layout and shows the empty view. The adapter is
                // still notified, so old rows are not kept on screen.
                if (EmptyUtils.isEmpty(list)) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mPullRefreshLayout.setVisibility(View.GONE);
                } else {
                    mFileList.addAll(list);
                    mEmptyLayout.setVisibility(View.GONE);
                    mPullRefreshLayout.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // Each expired-token failure refreshes the token and lists the same path again 2 s
                // later, with no count kept. The loading dialog stays up across the wait because
                // this branch does not dismiss it.
                if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    //token失效，去刷新
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry is skipped when the activity is finishing, so no request
                            // is started for a closing screen.
                            if (isFinishing()) {
                                return;
                            }
                            getFileList(path);
                        }
                    }, 2000);
                } else {
                    dismissLoading();
                    String text = HttpErrorNo.getDeviceMsg(errorNo, strMsg);
                    ToastHelper.showToast(text);
                }
                // Header and footer are stopped on every failure, including one that will be
                // retried.
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
            }
        });
        api.list("dir");
    }

    private boolean tryBackToParentDir() {
        // Equality with "/" is the only root test, so the root must be written exactly as "/".
        if (!mCurPath.equals("/")) {
            backToParentDir(mCurPath);
            return true;
        }
        return false;
    }

    private void backToParentDir(String path) {
        // For example, "/photos/trip/" becomes "/photos/", which is then listed and, on success,
        // confirmed as mCurPath by the reply.
        mCurPath = getParentPath(path);
        getFileList(mCurPath);
    }

    private String getParentPath(String path) {
        // Trace for "/photos/trip/": the trailing separator is dropped to give "/photos/trip", the
        // last separator is at index 7, and substring(0, 8) yields "/photos/". For "/photos" the
        // last separator is at 0, giving "/". With no separator at all, idx is -1 and the result
        // is empty.
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        int idx = path.lastIndexOf(File.separator);

        path = path.substring(0, idx + 1);
        return path;
    }

    private void removeGalleryDir(int position) {
        // The row's path is matched against mGalleryDirList to find its gallery entry. A folder
        // with no matching entry causes no request, and only the first match is used.
        OneOSFile file = mFileList.get(position);
        String cmpPath = file.getPath();
        // 相册id
        int id;
        // 目录
        String path;
        for (GalleryDir dir : mGalleryDirList) {
            if (dir.getDirInfo().getPath().equals(cmpPath)) {
                id = dir.getId();
                // A negative id is sent together with the folder's fid, which is looked up by path
                // first. Any other id is removed by id alone, with fid -1.
                if (id < 0) {
                    path = dir.getDirInfo().getPath();
                    // The empty title is not used on the remove branch of getFid.
                    getFid(false, id, path, "");
                } else {
                    remove(id, -1);
                }
                break;
            }
        }
    }

    /**
     * 从相册移除目录
     */
    private void remove(int id, int fid) {
        OneOSMangeGalleryAPI api = new OneOSMangeGalleryAPI(mLoginSession);
        api.setOnRequestListener(new OneOSMangeGalleryAPI.OnRequestListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                ToastHelper.showToast(R.string.setting_success);
                // Success reloads the gallery list and then the folder, so the rows are rebuilt
                // from server state.
                getGalleryDirList();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                // On failure the rows are redrawn from the unchanged lists.
                mAdapter.notifyDataSetChanged();
            }
        });
        // The id goes out as a string, together with the fid (or -1) and the current type name.
        api.remove(String.valueOf(id), fid, mFileType);
    }

    private void getFid(final boolean isAdd, final int id, String path, final String title) {
        // 获取fid
        OneOSFileInfoAPI api = new OneOSFileInfoAPI(mLoginSession);
        api.setOnListener(new OneOSFileInfoAPI.OnListListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, ArrayList<OneOSFile> list) {
                // If the lookup returns nothing, no add or remove is sent; the redraw only rebinds
                // the rows.
                if(EmptyUtils.isEmpty(list)){
                    mAdapter.notifyDataSetChanged();
                    return;
                }
                // Only the first result is used, matching the single path sent below.
                int fid = list.get(0).getId();
                if (isAdd) {
                    add(fid, title);
                } else {
                    remove(id, fid);
                }
                // The rows are redrawn right after the add or remove is started, before its reply
                // arrives.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                mAdapter.notifyDataSetChanged();
            }
        });
        ArrayList<String> pathList = new ArrayList<String>();
        pathList.add(path);
        // The path list holds just this one folder.
        api.checkPath(true, pathList);
    }

    private void showAddDialog(final String path) {
        new LenovoDialog.Builder(this)
                .title(R.string.prefre_set_name)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Cancelling sends no request and rebinds the rows.
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .input(getResources().getString(R.string.hint_input_title), "",
                        false, new LenovoDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                                String title = input.toString();
                                dialog.dismiss();
                                // On the add branch the id 0 is not used; the typed title is
                                // passed through to add.
                                getFid(true, 0, path, title);
                            }
                        })
                .show();
    }

    /**
     * 指定目录添加到相册
     */
    private void add(int fid, String title) {
        OneOSMangeGalleryAPI api = new OneOSMangeGalleryAPI(mLoginSession);
        api.setOnRequestListener(new OneOSMangeGalleryAPI.OnRequestListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                // Success reloads the gallery list and the folder, so the new gallery entry
                // reaches the adapter before the rows are listed again.
                getGalleryDirList();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {

                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        ArrayList<Integer> fids = new ArrayList<>();
        fids.add(fid);
        // Sent as a one-element fid list with the typed title, the current type name and the fixed
        // "manual" value.
        api.add(fids, mFileType, title, "manual");
    }
}
