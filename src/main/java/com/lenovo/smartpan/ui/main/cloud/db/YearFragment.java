/*
 * Shows a timeline of year entries for the file type reported by the hosting CloudDbActivity,
 * fetched from the device with OneOSTimelineAPI using the step "year". onCreateView sets up the
 * login session and reads the file type from the activity, then initViews builds the RecyclerView
 * and adapter before the first fetch, because the fetch callbacks write into mTimeList and notify
 * mAdapter and the header. The adapter holds mTimeList itself, so each refresh clears and refills
 * that same list rather than replacing it. Tapping an entry opens DbDetailListActivity with that
 * entry's time and the server type name.
 */
package com.lenovo.smartpan.ui.main.cloud.db;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.adapter.OneOSFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.TimeLineAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSTimelineAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.oneos.bean.TimeLineInfo;
import com.lenovo.smartpan.ui.main.cloud.BaseCloudFragment;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

public class YearFragment extends BaseCloudFragment {

    private static final String TAG = "YearFragment";
    private CloudDbActivity mMainActivity;
    private RecyclerView mRecyclerView;
    private NormalHeaderView mRefreshHeaderView;
    private EmptyLayout mEmptyLayout;
    private TimeLineAdapter mAdapter;
    /**
     * Shared with TimeLineAdapter by reference, so it must be changed in place and never
     * reassigned.
     */
    private ArrayList<TimeLineInfo> mTimeList = new ArrayList<>();
    /**
     * Passed as the first argument of OneOSTimelineAPI.list to request grouping by year.
     */
    private String mFileStep = "year";
    /**
     * Only a default; onCreateView overwrites it with the activity's type.
     */
    private OneOSFileType mFileType = OneOSFileType.PICTURE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_custom_recyclerview, null);
        initLoginSession();
        // The cast requires the hosting activity to be a CloudDbActivity, otherwise it throws
        // ClassCastException.
        mMainActivity = (CloudDbActivity) getActivity();
        mFileType = mMainActivity.getFileType();
        // init views
        initViews(rootView);
        return rootView;
    }


    // 查询年
    private void getTimeLine(){
        OneOSTimelineAPI listAPI = new OneOSTimelineAPI(mLoginSession);
        listAPI.setOnListener(new OneOSTimelineAPI.OnListListener() {
            @Override
            public void onStart(String tag_url) {
            }

            @Override
            public void onFailure(String tag_url, int errNo, String strMsg) {
                // Failure ends the pull-refresh animation but leaves the current list and empty
                // view as they were.
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errNo, strMsg));
            }

            @Override
            public void onSuccess(String tag_url, ArrayList<TimeLineInfo> timeList) {
                // Clearing and refilling keeps the list object the adapter was built with.
                mTimeList.clear();
                mTimeList.addAll(timeList);
                mAdapter.notifyDataSetChanged();
                mRefreshHeaderView.stopRefresh();
                mEmptyLayout.setVisibility(EmptyUtils.isEmpty(mTimeList) ? View.VISIBLE : View.GONE);

            }

        });
        listAPI.list(mFileStep, OneOSFileType.getServerTypeName(mFileType));
    }


    private void initAdapter(View rootView){
        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        RecyclerLinearLayoutManager layoutManager = new RecyclerLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new TimeLineAdapter(getContext(), mTimeList, mLoginSession);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Positions index mTimeList directly; this adapter adds no leading row.
                String time = mTimeList.get(position).getTime();
                Intent intent = new Intent(getActivity(), DbDetailListActivity.class);
                intent.putExtra("time", time);
                intent.putExtra("ftype", OneOSFileType.getServerTypeName(mFileType));
                startActivity(intent);
            }
        });
        mEmptyLayout = mMainActivity.$(rootView, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
    }


    private void initViews(View rootView) {
        // Must run before the first getTimeLine so mAdapter and mEmptyLayout exist when the
        // callbacks use them.
        initAdapter(rootView);
        mRefreshHeaderView = rootView.findViewById(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView header) {
                // The fetch starts 300 ms after the pull is released.
                header.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getTimeLine();
                    }
                }, 300);
            }


        });
        // Initial load; mRefreshHeaderView is assigned above, so the callbacks can stop it.
        getTimeLine();
    }

    /*############### 重写BaseFragment提供的接口 ##################*/
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back handling to the activity.
        return false;
    }

    @Override
    public void setFileType(OneOSFileType type, String title) {
        // Only stores the type; the next getTimeLine or item click uses it, and no reload starts
        // here.
        mFileType = type;
    }
    @Override
    public OneOSFileBaseAdapter getFileAdapter() { return null; }

}
