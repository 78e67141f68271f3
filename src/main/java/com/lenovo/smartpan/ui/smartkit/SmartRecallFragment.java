/*
 * Shows the device's smart recall items as a one-column list of cards and opens a detail screen
 * for the tapped item. getSmartRecallList fetches the list in onStart, but only when the host's
 * current page index is 3 or isReload is set, and again on pull-to-refresh. Its success callback
 * refills mSmartRecallList in place, which is the same list object the adapter draws from, and
 * then notifies the adapter. The fragment relies on its host being MainActivity for view lookup,
 * loading dialogs and page state, and on the LoginManage session for requests and thumbnail URLs.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartRecallListAPI;
import com.lenovo.smartpan.model.oneos.bean.SmartRecallBean;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.SpacesItemDecoration;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

public class SmartRecallFragment extends Fragment {
    private static final String TAG = "SmartRecallFragment";

    /**
     * Cast in onCreateView, so the fragment only works when hosted by MainActivity.
     */
    private MainActivity mainActivity;
    private LoginSession mLoginSession;

    private EmptyLayout emptyLayout;
    private NormalHeaderView mRefreshHeaderView;
    /**
     * Backing list shared with mAdapter. It must be changed in place (clear/addAll), never
     * reassigned, or the adapter would keep drawing the old list.
     */
    private ArrayList<SmartRecallBean> mSmartRecallList = new ArrayList<>();
    private RecyclerView recyclerView;
    private SmartRecallAdapter mAdapter;

    /**
     * Public flag. When true, the next onStart empties the list and fetches it regardless of the
     * current page, then resets the flag.
     */
    public boolean isReload = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smartkit_scene, container, false);
        mainActivity = (MainActivity) getActivity();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews(view, savedInstanceState);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start so requests and thumbnails use the session current at that moment,
        // not the one from onCreateView.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (isReload) {
            // Empties the visible list first, so old items are gone before the new request
            // returns.
            mSmartRecallList.clear();
            mAdapter.notifyDataSetChanged();
        }
        if (mainActivity.mCurPageIndex == 3 || isReload) {
            // Reset before fetching, so a later start does not reload again unless the flag is set
            // anew.
            isReload = false;
            // While the host reports that its token needs refreshing, the request is postponed by
            // 2000 ms instead of being sent at once.
            if (mainActivity.isNeedRefreshToken()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSmartRecallList();
                    }
                }, 2000L);
            } else {
                getSmartRecallList();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews(View rootView, Bundle savedInstanceState) {
        emptyLayout = (EmptyLayout) mainActivity.$(rootView, R.id.layout_empty);
        emptyLayout.setEmptyContent(R.string.empty_smart_recall);
        emptyLayout.setEmptyImage(R.drawable.empty_custom);
        // Hidden by default. With no session the version check below is skipped, so the layout
        // stays hidden.
        emptyLayout.setVisibility(View.GONE);
        // Older device firmware does not support smart recall
        if (mLoginSession != null) {
            // The version string is parsed as an int and compared numerically. Below the threshold
            // the empty layout, with the empty-recall text and image set above, is shown straight
            // away.
            if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) >= 5020106) {
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
        recyclerView = (RecyclerView) mainActivity.$(rootView, R.id.recycler_view);
        // A grid with a span count of 1 lays items out as a single vertical column.
        recyclerView.setLayoutManager(new GridLayoutManager(mainActivity, 1));
        SpacesItemDecoration itemDecoration = new SpacesItemDecoration(0, 20);
        recyclerView.addItemDecoration(itemDecoration);

        mAdapter = new SmartRecallAdapter(R.layout.item_smart_recall_gridview, mSmartRecallList);
        recyclerView.setAdapter(mAdapter);

        mRefreshHeaderView = (NormalHeaderView)mainActivity.$(rootView, R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView baseHeaderView) {
                // The fetch runs 300 ms later on the header view's queue. stopRefresh in both
                // result callbacks ends the header's refresh state.
                baseHeaderView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSmartRecallList();
                    }
                }, 300L);
            }
        });

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                String theme = mSmartRecallList.get(position).getItemTheme();
                // An empty theme becomes the same em-dash placeholder that convert shows, so the
                // detail title matches the card.
                theme = theme.isEmpty() ? "\u2014" : theme;
                String mid = mSmartRecallList.get(position).getItemMId();
                String videoPath = mSmartRecallList.get(position).getItemVideoPath();
                String coverPath = mSmartRecallList.get(position).getItemCoverPath();
                Intent intent = new Intent(mainActivity, SmartRecallDetailActivity.class);
                intent.putExtra("mid", mid);
                intent.putExtra("theme", theme);
                intent.putExtra("coverPath", coverPath);
                intent.putExtra("videoPath", videoPath);
                startActivity(intent);
            }
        });
    }

    private void getSmartRecallList() {
        // Builds a new request with the current session on every call. Results come back only
        // through the listener below.
        OneOSSmartRecallListAPI listAPI = new OneOSSmartRecallListAPI(mLoginSession);
        listAPI.setOnListListener(new OneOSSmartRecallListAPI.OnListRecallListener() {
            @Override
            public void onStart(String tag) {
                // The loading dialog appears only on a first load (list still empty) while page 3
                // is current. A refresh over existing items shows only the pull header.
                if (EmptyUtils.isEmpty(mSmartRecallList) && mainActivity.mCurPageIndex == 3)
                    mainActivity.showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String tag, ArrayList<SmartRecallBean> smartRecallList) {
                mainActivity.dismissLoading();
                mRefreshHeaderView.stopRefresh();

                // Replaces contents in place to keep the adapter's reference valid.
                mSmartRecallList.clear();
                mSmartRecallList.addAll(smartRecallList);
                // An empty result shows the empty layout, even if the version check had hidden it.
                if (EmptyUtils.isEmpty(smartRecallList)) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                mainActivity.dismissLoading();
                mRefreshHeaderView.stopRefresh();
                // On failure the current items and the empty layout stay as they were. Only a
                // toast reports the error.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        listAPI.list();
    }

    /**
     * Inner class, so binding can reach mainActivity and mLoginSession.
     */
    public class SmartRecallAdapter extends BaseQuickAdapter<SmartRecallBean, BaseViewHolder> {

        public SmartRecallAdapter(int layout,@Nullable ArrayList<SmartRecallBean> data) {
            super(layout, data);
            // Binds views against the host activity as the adapter's context.
            this.mContext = mainActivity;
        }

        @Override
        protected void convert(BaseViewHolder helper, SmartRecallBean item) {
            RoundedImageView avatarView = helper.getView(R.id.smart_pic_avatar);

            if (!EmptyUtils.isEmpty(item.getItemTheme())) {
                helper.setText(R.id.tv_item_name, item.getItemTheme());
            } else {
                helper.setText(R.id.tv_item_name, "\u2014");
            }
            // The created-at value is multiplied by 1000L before formatting, which also makes the
            // product a long. For example, 90 becomes 90000.
            helper.setText(R.id.tv_item_date, FileUtils.formatTime(item.getItemCreateAt() * 1000L, "MM/dd yyyy"));
            showPicturePreview(avatarView, item.getItemCoverPath());
        }

        public void showPicturePreview(RoundedImageView imageView, String pathOnNas) {
            // Without a session no file URL can be built, so the generic picture icon is shown
            // instead.
            if (mLoginSession == null) {
                imageView.setImageResource(R.drawable.file_icon_pic);
            } else {
                try {
                    // Gray placeholder and error colour. With disk caching off, covers are fetched
                    // again on each bind, and center-crop fills the rounded view.
                    RequestOptions options = new RequestOptions().placeholder(R.color.bg_title_gray).error(R.color.bg_title_gray)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                    options.centerCrop();
                    Glide.with(mainActivity).load(OneOSAPIs.getFileUrl(mLoginSession, pathOnNas)).apply(options).into(imageView);
                } catch (Exception e) {
                    // Failures while building the request are only printed. The view keeps
                    // whatever it showed before.
                    e.printStackTrace();
                }
            }
        }

    }
}
