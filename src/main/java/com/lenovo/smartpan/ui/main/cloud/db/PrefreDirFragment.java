/*
 * Shows the preferred directories of one file type as a two-column grid, with each cell filled
 * from that directory's own file list. On every resume or pull-to-refresh it fetches the directory
 * list, refills mDirList in place, and then sends one file-list request per directory; each
 * request carries its row position so its reply updates only that cell. Replies arrive in any
 * order and can come after a newer reload, which is why each one checks its position and path
 * before writing. Tapping a cell opens the detail screen with the current type, the cell's title
 * and its path.
 */
package com.lenovo.smartpan.ui.main.cloud.db;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.PrefreDirAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSPrefreListAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.oneos.bean.PreferDir;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

public class PrefreDirFragment extends Fragment {
    private static final String TAG = PrefreDirFragment.class.getSimpleName();

    /**
     * Handed to the adapter in initAdapter and indexed by row position everywhere else, so it is
     * cleared and refilled rather than reassigned.
     */
    private ArrayList<PreferDir> mDirList = new ArrayList<>();

    /**
     * Stays PICTURE unless setFileType runs before the first load; both the directory list and
     * each per-directory request use it.
     */
    private OneOSFileType mFileType = OneOSFileType.PICTURE;
    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;
    private PrefreDirAdapter mAdapter;
    private NormalHeaderView mRefreshHeaderView;
    /**
     * First read in onCreateView; getOneOSFileList reads it again, so later directory reloads use
     * the newer session.
     */
    private LoginSession mLoginSession = null;

    /**
     * Fetches one preferred directory's files and stores them on the entry at position. A reply
     * that arrives after a reload has moved that directory elsewhere is dropped. The session is read
     * again here, and with no session the call ends without a request.
     */
    private void getOneOSFileList(final String path, final int position) {
        Log.d(TAG, "---------File type: " + mFileType);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession == null) {
            return;
        }
        final OneOSListDBAPI dbapi = new OneOSListDBAPI(mLoginSession, mFileType);
        dbapi.setPageNum(3);
        dbapi.setPath(path);
        dbapi.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onFailure(String tag, final int errorNo, String strMsg) {
                // invalid token: refresh it and retry the same directory
                if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    TokenManage.getInstance().refreshToken();
                    // A Handler built with no arguments posts to the calling thread's looper, so
                    // the retry runs there 2000 ms after refreshToken is called.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A null view means the fragment's view has been torn down, and the
                            // retry chain stops here; while the view exists an unchanged login
                            // error keeps retrying every 2 s.
                            if (getView() == null) {
                                return;
                            }
                            getOneOSFileList(path, position);
                        }
                    }, 2000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                }
            }

            @Override
            public void onSuccess(String tag, OneOSFileType fileType, int total, int index, int pageSize, ArrayList<OneOSFile> fileList) {
                // Example: a reload shrinks the list from 5 to 3 entries, and then a reply for
                // position 4 arrives, so the size check drops it; if the size still fits but
                // another directory now sits at that row, the path check drops it.
                if (position >= mDirList.size() || !path.equals(mDirList.get(position).getDirInfo().getPath())) {
                    return;
                }
                mDirList.get(position).setFileList(fileList);
                Log.d(TAG, "onSuccess: mDirList " + mDirList.toString());
                // Only this cell is redrawn, so replies landing one by one don't rebind the whole
                // grid.
                mAdapter.notifyItemChanged(position);
            }
        });
        dbapi.list(0);
    }

    /**
     * Sends every request at once without waiting, and the loop index becomes the position each
     * reply is checked against.
     */
    private void getPicList() {
        for (int i = 0; i < mDirList.size(); i++) {
            String path = mDirList.get(i).getDirInfo().getPath();
            getOneOSFileList(path, i);
        }

    }

    /**
     * Uses the stored session without reading it again; with no session nothing is requested.
     */
    private void getPrefreDirList() {
        if (mLoginSession == null) {
            return;
        }
        OneOSPrefreListAPI api = new OneOSPrefreListAPI(mLoginSession);
        api.setOnListener(new OneOSPrefreListAPI.OnListListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onFailure(String method, int errorNo, String strMsg) {
                // The pull-to-refresh spinner is stopped on both outcomes.
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }

            @Override
            public void onSuccess(String method, ArrayList<PreferDir> listFile) {
                mRefreshHeaderView.stopRefresh();
                // The list is cleared and refilled in place, so the adapter's rows and the
                // positions given to getPicList refer to the same entries.
                mDirList.clear();
                mDirList.addAll(listFile);
                // If the list is empty, the empty view is shown and no per-directory requests are
                // sent.
                if (EmptyUtils.isEmpty(mDirList)) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                } else {
                    mEmptyLayout.setVisibility(View.GONE);
                    getPicList();
                }
                // Runs after the requests are sent but before their replies, so cells first show
                // directories without files and then fill in one at a time.
                mAdapter.notifyDataSetChanged();
            }
        });
        api.list("", OneOSFileType.getServerTypeName(mFileType));
    }

    private void initAdapter(View view) {
        mRecyclerView = view.findViewById(R.id.recycler_view);
        // The grid has two columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // The adapter receives the session as read in onCreateView, which is why onCreateView
        // reads it before initViews.
        mAdapter = new PrefreDirAdapter(getContext(), mDirList, mLoginSession);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The clicked position indexes mDirList directly, so the two must stay in step.
                PreferDir PreferDir = mDirList.get(position);
                Intent intent = new Intent(getActivity(), PrefreDetailListActivity.class);
                intent.putExtra("ftype", OneOSFileType.getServerTypeName(mFileType));
                intent.putExtra("titleTxt", PreferDir.getTitle());
                intent.putExtra("mCurPath", PreferDir.getDirInfo().getPath());
                startActivity(intent);
            }
        });
    }

    private void initViews(View view) {
        RelativeLayout layoutRoot = (RelativeLayout) view.findViewById(R.id.layout_root);
        layoutRoot.setBackgroundColor(getResources().getColor(R.color.bg_db_type));
        initAdapter(view);
        mRefreshHeaderView = (NormalHeaderView) view.findViewById(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView baseHeaderView) {
                // The reload is delayed 300 ms after the pull is released.
                baseHeaderView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getPrefreDirList();
                    }
                }, 300);
            }
        });
        mEmptyLayout = (EmptyLayout) view.findViewById(R.id.layout_empty);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_prefre_dir);
        // Hidden until a directory-list reply comes back empty.
        mEmptyLayout.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_custom_recyclerview, null);
        // Must run before initViews, because initAdapter passes this session to the adapter.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The grid reloads on each resume, so changes made on other screens show up when the user
        // returns.
        getPrefreDirList();
    }

    /**
     * Only affects requests made after the call; cells already loaded keep the old type's files
     * until the next reload.
     */
    public void setFileType(OneOSFileType fileType) {
        mFileType = fileType;
    }
}
