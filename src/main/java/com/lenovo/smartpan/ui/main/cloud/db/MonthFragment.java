/*
 * Lists the photo or video timeline grouped by month and opens DbDetailListActivity for a tapped
 * entry. getTimeLine asks the timeline API for the step "month" and the current type's server
 * name, refills mTimeList in place, and stops the pull header on success or failure. It runs on
 * every resume and 300 ms after a pull-down; setFileType only changes the type used by the next
 * load. The tapped entry's time label and type name go into the "time" and "ftype" extras that the
 * detail screen parses.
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
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

/**
 * 按月份显示的时间线
 */

public class MonthFragment extends BaseCloudFragment {
    private static final String TAG = MonthFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private NormalHeaderView mRefreshHeaderView;

    private TimeLineAdapter mAdapter;
    private ArrayList<TimeLineInfo> mTimeList = new ArrayList<>();

    /**
     * Step name sent to the timeline API; nothing here changes it.
     */
    private String mFileStep = "month";
    private OneOSFileType mFileType = OneOSFileType.PICTURE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_custom_recyclerview, null);
        // Must run before initViews, because the adapter is built with mLoginSession.
        initLoginSession();
        initViews(view);
        return view;
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are never consumed by this fragment.
        return false;
    }

    @Override
    public OneOSFileBaseAdapter getFileAdapter() {
        // This screen has no file adapter, so callers get null.
        return null;
    }

    private void initViews(View view) {
        initAdapter(view);
        mRefreshHeaderView = (NormalHeaderView) view.findViewById(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(final BaseHeaderView headerView) {
                // The load starts 300 ms after the pull is released.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getTimeLine();
                    }
                }, 300);
            }
        });
    }

    private void initAdapter(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        RecyclerLinearLayoutManager linearLayoutManager = new RecyclerLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new TimeLineAdapter(getContext(), mTimeList, mLoginSession);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The label is passed unchanged; the detail screen splits it on '-' to build its
                // time range.
                String time = mTimeList.get(position).getTime();
                Intent intent = new Intent(getActivity(), DbDetailListActivity.class);
                intent.putExtra("time", time);
                intent.putExtra("ftype", OneOSFileType.getServerTypeName(mFileType));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getTimeLine();
    }

    /**
     * 获取时间线
     */
    private void getTimeLine() {
        OneOSTimelineAPI timelineAPI = new OneOSTimelineAPI(mLoginSession);
        timelineAPI.setOnListener(new OneOSTimelineAPI.OnListListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, ArrayList<TimeLineInfo> timeLineInfos) {
                // The list is refilled in place because the adapter holds the same instance.
                mTimeList.clear();
                mTimeList.addAll(timeLineInfos);
                mAdapter.notifyDataSetChanged();
                mRefreshHeaderView.stopRefresh();
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errorMsg));
            }
        });
        timelineAPI.list(mFileStep, OneOSFileType.getServerTypeName(mFileType));
    }

    @Override
    public void setFileType(OneOSFileType fileType, String filePath) {
        // filePath is ignored, and the list is not reloaded until the next resume or pull-down.
        mFileType = fileType;
    }
}
