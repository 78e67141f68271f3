/*
 * Shows the device's gallery directories as a two-column grid and fills each cell with a preview
 * of that directory's files. Every resume or pull-to-refresh fetches the gallery list and replaces
 * the contents of mDirList in place. It then starts one file-list request per directory, keyed by
 * its index, and each reply updates only its own row. An expired token on a file-list request
 * triggers one token refresh and one delayed retry. Tapping a cell opens GalleryDetailActivity for
 * that directory's path.
 */
package com.lenovo.smartpan.ui.main.cloud.picture;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.GalleryDirAdapter;
import com.lenovo.smartpan.model.adapter.OneOSFileBaseAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSGalleryListAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.bean.GalleryDir;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.main.cloud.BaseCloudFragment;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

public class GalleryFragment extends BaseCloudFragment {
    private static final String TAG = "GalleryFragment";

    private NormalHeaderView mRefreshHeaderView;
    private GalleryDirAdapter mAdapter;
    private ArrayList<GalleryDir> mDirList = new ArrayList<GalleryDir>();
    private EmptyLayout mEmptyLayout;
    /**
     * Defaults to pictures. onCreateView replaces it with the hosting activity's type when that
     * activity is available, and the setFileType overloads may change it later. It is used by both
     * the gallery-list request and each directory's file-list request.
     */
    private OneOSFileType mFileType = OneOSFileType.PICTURE;
    /**
     * Cast from getActivity(), so this fragment expects to be hosted by PictureActivity; initViews
     * and initAdapter look up their views through it.
     */
    private PictureActivity mMainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_custom_recyclerview, null);
        // Runs before initViews because the adapter is built with mLoginSession.
        initLoginSession();
        mMainActivity = (PictureActivity) getActivity();
        if (mMainActivity != null) {
            mFileType = mMainActivity.getFileType();
        }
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
        // Reloading on every resume shows current gallery contents after returning from
        // GalleryDetailActivity or another screen. With no login session the call returns without
        // a request.
        getGalleryList();
    }

    private void initViews(View view) {
        RelativeLayout rootLayout = mMainActivity.$(view, R.id.layout_root);
        rootLayout.setBackgroundColor(getResources().getColor(R.color.bg_db_type));
        initAdapter(view);
        mRefreshHeaderView = mMainActivity.$(view, R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // The reload is posted 300 ms later. stopRefresh is only called from the request
                // callbacks, so the header keeps spinning until the reply arrives.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getGalleryList();
                    }
                }, 300);
            }
        });
        // 空内容显示
        mEmptyLayout = mMainActivity.$(view, R.id.layout_empty);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_prefre_dir);
        mEmptyLayout.setVisibility(View.GONE);
    }

    @Override
    public void setFileType(OneOSFileType fileType, String gallerName) {
        // Only the type is stored; the name argument is not used here.
        mFileType = fileType;
    }

    private void initAdapter(View view){
        RecyclerView recyclerView = mMainActivity.$(view, R.id.recycler_view);
        // Two columns per row, and each cell is one GalleryDir.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mAdapter = new GalleryDirAdapter(getContext(), mDirList, mLoginSession);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The position indexes mDirList directly, the same list object handed to the
                // adapter, so the two stay in step as long as the list is only changed in place.
                GalleryDir dir = mDirList.get(position);
                Intent intent = new Intent(getActivity(), GalleryDetailActivity.class);
                // The detail screen receives the server-side type name rather than the enum, plus
                // the directory title and the path to list.
                intent.putExtra("ftype", OneOSFileType.getServerTypeName(mFileType));
                intent.putExtra("titleTxt", dir.getTitle());
                intent.putExtra("mCurPath", dir.getDirInfo().getPath());
                startActivity(intent);
            }
        });
    }

    private void getGalleryList() {
        if (mLoginSession == null) {
            return;
        }
        // A new API object is made per call, so overlapping refreshes each deliver their own
        // callback, and whichever finishes last decides the content.
        OneOSGalleryListAPI api = new OneOSGalleryListAPI(mLoginSession);
        api.setOnListener(new OneOSGalleryListAPI.OnListListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, ArrayList<GalleryDir> list) {
                mRefreshHeaderView.stopRefresh();
                // The list is cleared and refilled rather than reassigned, so the adapter keeps
                // pointing at the same list.
                mDirList.clear();
                mDirList.addAll(list);
                if(EmptyUtils.isEmpty(mDirList)){
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }else{
                    mEmptyLayout.setVisibility(View.GONE);
                    // Previews are requested only after the new entries are in mDirList, because
                    // each request captures its row index from that list.
                    getPicList();
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                mRefreshHeaderView.stopRefresh();
                String text = HttpErrorNo.getDeviceMsg(errorNo, strMsg);
                ToastHelper.showToast(text);
            }
        });
        // The enum is turned into the server's type name, the same conversion the item click uses.
        String fileType = OneOSFileType.getServerTypeName(mFileType);
        api.list("", fileType);
    }

    public void setFileType(OneOSFileType fileType) {
        mFileType = fileType;
    }

    private void getPicList() {
        // For example, three directories start three independent requests with positions 0, 1 and
        // 2, and their replies may arrive in any order.
        for(int i = 0; i< mDirList.size(); i++){
            GalleryDir dir = mDirList.get(i);
            getOneOSFileList(dir.getDirInfo().getPath(), i);
        }
    }

    private void getOneOSFileList(final String path, final int position) {
        // Entry point for a first attempt; passing false allows one retry on an expired token.
        getOneOSFileList(path, position, false);
    }

    private void getOneOSFileList(final String path, final int position, final boolean retried) {
        if (mLoginSession == null) {
            return;
        }
        // Built with the current mFileType and scoped to one directory through setPath; the
        // returned files are stored whole in that GalleryDir.
        OneOSListDBAPI dbapi = new OneOSListDBAPI(mLoginSession, mFileType);
        dbapi.setPageNum(3);
        dbapi.setPath(path);
        dbapi.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {

            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, OneOSFileType fileType, int pageIndex, int pageNum, int pageTotal, ArrayList<OneOSFile> files) {
                // The reply is applied only if the entry at this index still has the same path.
                // A refresh in between may replace the entries.
                if (position >= mDirList.size()
                        || !path.equals(mDirList.get(position).getDirInfo().getPath())) {
                    return;
                }
                GalleryDir dir = mDirList.get(position);
                dir.setFileList(files);
                // Only this one row is rebound, so other cells and their loaded previews are left
                // untouched.
                mAdapter.notifyItemChanged(position);
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // -40001 is handled as an expired token. The token is refreshed and the same path
                // and position are requested once more after 2 s while the view exists. No toast
                // is shown for this case.
                if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN && !retried) {
                    // The retry passes true, so if the token is still rejected, the second failure
                    // skips this branch and shows the toast.
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // getView() returns null once the fragment's view is destroyed, which
                            // stops a late retry from touching released views.
                            if (getView() != null) {
                                getOneOSFileList(path, position, true);
                            }
                        }
                    }, 2000);
                    return;
                }
                // Any other error, or a second expiry, is shown as a toast built from the error
                // number and the server message.
                String text = HttpErrorNo.getDeviceMsg(errorNo, strMsg);
                ToastHelper.showToast(text);
            }
        });
        dbapi.list(0);
    }

    @Override
    public OneOSFileBaseAdapter getFileAdapter() {
        // No OneOSFileBaseAdapter backs this screen; the grid uses GalleryDirAdapter.
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back handling to the host activity.
        return false;
    }
}
