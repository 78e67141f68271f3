/*
 * Shows the user's pictures, or the file type the host screen asks for, as a list of year entries,
 * and opens a detail screen for the year tapped. getTimeLine asks OneOSTimelineAPI for a "year"
 * timeline. It runs when the view is built, on every resume, and 300 ms after a pull-to-refresh.
 * The success callback refills mTimeList, which the adapter shares, and shows or hides the empty
 * layout. Both callbacks stop the refresh header.
 */
package com.lenovo.smartpan.ui.main.cloud.picture;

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

  private static final String TAG = YearFragment.class.getSimpleName();
  private NormalHeaderView mRefreshHeaderView;
  private TimeLineAdapter mAdapter;
  private EmptyLayout mEmptyLayout;

  /**
   * The adapter is given this same list instance, so results are copied into it in place;
   * assigning a new list would leave the adapter showing the old one.
   */
  private ArrayList<TimeLineInfo> mTimeList = new ArrayList<>();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.layout_custom_recyclerview, null);
    // The session must be set up before initViews, because the adapter and the first timeline
    // request both read mLoginSession.
    initLoginSession();
    // getActivity返回的是盛放（Fragment）的容器Activity
    mMainActivity = (PictureActivity) getActivity();
    // The host must be a PictureActivity or the cast throws. Its file type replaces the PICTURE
    // default before initViews issues the first request.
    if (mMainActivity != null) {
      mFileType = mMainActivity.getFileType();
    }
    initViews(view);
    return view;
  }

  private PictureActivity mMainActivity;
  private OneOSFileType mFileType = OneOSFileType.PICTURE;

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each resume reloads the timeline, so a newly created view requests it twice: once from
    // initViews and once here.
    getTimeLine();
  }

  private void initViews(View view) {
    initAdapter(view);
    mRefreshHeaderView = view.findViewById(R.id.pull_refresh_header);
    mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
      @Override
      public void onRefresh(final BaseHeaderView baseHeaderView) {
        // The request starts 300 ms after the pull. stopRefresh in either callback ends the header
        // animation; no other code stops it.
        baseHeaderView.postDelayed(new Runnable() {
          @Override
          public void run() {
            getTimeLine();
          }
        }, 300);
      }
    });
    getTimeLine();
  }

  private void initAdapter(View view) {
    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(getContext()));
    mAdapter = new TimeLineAdapter(getContext(), mTimeList, mLoginSession);
    recyclerView.setAdapter(mAdapter);
    mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(BaseQuickAdapter baseQuickAdapter, View itemView, int position) {
        // The click position indexes mTimeList directly, which works because the adapter renders
        // that same list.
        String time = mTimeList.get(position).getTime();
        Intent detail = new Intent(getActivity(), YearDetailListActivity.class);
        detail.putExtra("time", time);
        // The server type name is the same value the list request sends, so the detail screen
        // queries the same category as the year list.
        detail.putExtra("ftype", OneOSFileType.getServerTypeName(mFileType));
        startActivity(detail);
      }
    });
    // The empty layout is looked up inside the fragment's view and starts hidden. It becomes
    // visible only after a successful response with no entries.
    mEmptyLayout = mMainActivity.$(view, R.id.layout_empty, View.GONE);
    mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
    mEmptyLayout.setEmptyContent(R.string.txt_empty_pic, R.string.info_empty_pic);
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }

  /**
   * Only the type is stored, and path is ignored. The new type is used from the next getTimeLine
   * call, on refresh or resume.
   */
  @Override
  public void setFileType(OneOSFileType fileType, String path) {
    mFileType = fileType;
  }

  /**
   * Returns null because this list is backed by a TimeLineAdapter rather than a
   * OneOSFileBaseAdapter.
   */
  @Override public OneOSFileBaseAdapter getFileAdapter() {
    return null;
  }

  private void getTimeLine() {
    OneOSTimelineAPI timelineAPI = new OneOSTimelineAPI(mLoginSession);
    timelineAPI.setOnListener(new OneOSTimelineAPI.OnListListener() {
      @Override
      public void onStart(String tag) {

      }

      @Override public void onSuccess(String tag, ArrayList<TimeLineInfo> list) {
        mTimeList.clear();
        mTimeList.addAll(list);
        mAdapter.notifyDataSetChanged();
        mRefreshHeaderView.stopRefresh();
        // A failed request changes neither the list nor the empty layout. The user only sees a
        // toast built from the error number and message.
        if (EmptyUtils.isEmpty(mTimeList)) {
          mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
          mEmptyLayout.setVisibility(View.GONE);
        }
      }

      @Override
      public void onFailure(String tag, int ErrorNo, String errorMsg) {
        mRefreshHeaderView.stopRefresh();
        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(ErrorNo, errorMsg));
      }
    });
    timelineAPI.list("year", OneOSFileType.getServerTypeName(mFileType));
  }
}
