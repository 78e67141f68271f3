/*
 * Shows the device's scenes as a three-column grid that can be pulled to refresh, and opens a
 * detail screen for a tapped scene. The list is fetched through OneOSSmartSceneListAPI from
 * onStart and from the pull-refresh listener. Each result is copied into mSmartPersonalList, the
 * same list handed to the adapter, before the adapter is notified. Devices whose version number is
 * below 5011501 get no request and see the empty layout instead. When the list comes back empty on
 * a device at or above 5020302, a second status request can swap the empty message.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartGetStatusAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartSceneListAPI;
import com.lenovo.smartpan.model.oneos.bean.SmartPersonalBean;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.SpacesItemDecoration;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

/**
 * @desc: SmartKit 场景列表
 */
public class SmartSceneFragment extends Fragment {
    private static final String TAG = "SmartSceneFragment";
    private MainActivity mainActivity;
    private LoginSession mLoginSession;
    private NormalHeaderView mRefreshHeaderView;
    private RecyclerView recyclerView;
    private EmptyLayout emptyLayout;
    private SmartSceneAdapter mAdapter;
    /**
     * Backing list for mAdapter; it is cleared and refilled in place and never reassigned, so the
     * adapter keeps seeing the same instance.
     */
    private ArrayList<SmartPersonalBean> mSmartPersonalList = new ArrayList<>();
    /**
     * Name sent to the detail screen, recomputed on each item click.
     */
    private String sceneName;
    /**
     * Last status from checkCreateStatus; only a value above 0 changes the empty message.
     */
    private int createStatus;
    /**
     * When set, the next onStart clears the grid and fetches whatever the current page index is,
     * then resets the flag.
     */
    public boolean isReload=false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smartkit_scene, container, false);
        // The host is cast to MainActivity, whose page index, loading dialog, token check and view
        // lookup are used throughout.
        mainActivity = (MainActivity) getActivity();
        // Read before initViews, which uses the session for the version check and for the adapter.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews(view, savedInstanceState);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so later requests and thumbnail URLs use the current login
        // session rather than the one captured in onCreateView.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if(isReload){
            mSmartPersonalList.clear();
            mAdapter.notifyDataSetChanged();
        }
        //请求场景列表
        if (mainActivity.mCurPageIndex == 3||isReload) {
            isReload=false;
            // When the activity reports that its token needs refreshing, the request waits 2000
            // ms; otherwise it runs at once.
            if (mainActivity.isNeedRefreshToken()) {
                //刷新票据延时某请求
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSmartSceneList();
                    }
                }, 2000);
            } else {
                getSmartSceneList();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 自动刷新
        mRefreshHeaderView.startRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews(View view, Bundle savedInstanceState) {
        emptyLayout = mainActivity.$(view, R.id.layout_empty);
        emptyLayout.setEmptyContent(R.string.empty_smart_scene);
        emptyLayout.setEmptyImage(R.drawable.empty_custom);
        emptyLayout.setVisibility(View.GONE);
        // The empty layout starts hidden and is shown only for a session whose device version
        // number is below 5011501, the same threshold at which getSmartSceneList skips the
        // request.
        if (mLoginSession != null) {
            if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno())>=5011501){
                emptyLayout.setVisibility(View.GONE);
            }else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
        recyclerView = mainActivity.$(view, R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(mainActivity, 3));
        recyclerView.addItemDecoration(new SpacesItemDecoration(20, 10));
        mAdapter = new SmartSceneAdapter(mLoginSession, mainActivity, R.layout.item_smart_scene_gridview, mSmartPersonalList);
        recyclerView.setAdapter(mAdapter);

        mRefreshHeaderView = mainActivity.$(view, R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // The fetch runs 300 ms after a refresh starts; the header is stopped again in the
                // request's success or failure callback.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSmartSceneList();
                    }
                }, 300);
            }
        });
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The detail screen gets the longest '|' piece of the description, the same label
                // convert shows; e.g. "Home|Good morning|Hi" gives "Good morning".
                if (!EmptyUtils.isEmpty(mSmartPersonalList.get(position).getItemDesc())) {
                    String LongWordsVcr = mSmartPersonalList.get(position).getItemDesc();
                    String[] LongWords = LongWordsVcr.split("\\|");
                    sceneName=LongestWords(LongWords);
                }else {
                    sceneName="暂无场景名";
                }
                String cid =mSmartPersonalList.get(position).getItemCId();
                String avatar = mSmartPersonalList.get(position).getItemAvatar();
                // The detail screen receives the scene's cid, derived name and avatar path as
                // extras.
                Intent intent = new Intent(mainActivity, SmartSceneDetailActivity.class);
                intent.putExtra("cid",cid);
                intent.putExtra("name",sceneName);
                intent.putExtra("avatar",avatar);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs one list request. On success the grid is replaced; on failure the loading dialog and
     * refresh header are cleared and a message is looked up for errorNo.
     */
    private void getSmartSceneList() {
        // Devices below 5011501 return here before any request is built, so none of the callbacks
        // below run.
        if (mLoginSession != null) {
            if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno())<5011501){
                return;
            }
        }
        OneOSSmartSceneListAPI api = new OneOSSmartSceneListAPI(mLoginSession);
        api.setOnListListener(new OneOSSmartSceneListAPI.OnListSceneListener() {
            @Override
            public void onStart(String callPath) {
                // The loading dialog appears only for a first load (list still empty) while page
                // index 3 is current, so refreshes of a filled grid show no dialog.
                if (EmptyUtils.isEmpty(mSmartPersonalList)) {
                    if (mainActivity.mCurPageIndex == 3) {
                        mainActivity.showLoading(R.string.loading);
                    }
                }
            }

            @Override
            public void onSuccess(String callPath, ArrayList<SmartPersonalBean> list) {
                mainActivity.dismissLoading();
                mRefreshHeaderView.stopRefresh();
                // Contents are replaced rather than appended, so a refresh never duplicates
                // scenes.
                mSmartPersonalList.clear();
                mSmartPersonalList.addAll(list);
                // On an empty result the empty layout is shown. At version 5020302 or above, the
                // create status is requested and may change the empty message later. On older
                // versions the adapter is notified and the method returns early.
                if (EmptyUtils.isEmpty(list)) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    if (LoginManage.getInstance().isLogin()) {
                        if (mLoginSession.getDeviceInfo() != null){
                            if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno())>=5020302){
                                checkCreateStatus();
                            }else {
                                mAdapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String callPath, int errorNo, String strMsg) {
                mainActivity.dismissLoading();
                mRefreshHeaderView.stopRefresh();
                HttpErrorNo.getDeviceMsg(errorNo, strMsg);
            }
        });
        api.list();
    }
    /**
     * Asks the device for a status number. A value above 0 switches the empty layout to a
     * different tip and image; 0 or less, and failures, leave the default empty message.
     */
    private void checkCreateStatus() {
        OneOSSmartGetStatusAPI api = new OneOSSmartGetStatusAPI(mLoginSession);
        api.setOnGetStatusListener(new OneOSSmartGetStatusAPI.OnGetStatusListener() {
            @Override
            public void onStart(String callPath) {
            }

            @Override
            public void onSuccess(String callPath, int status) {
                createStatus=status;
                if (createStatus>0){
                    emptyLayout.setEmptyContent(R.string.tips_smart_status);
                    emptyLayout.setEmptyImage(R.drawable.icon_empty_classify);
                }
            }

            @Override
            public void onFailure(String callPath, int errorNo, String strMsg) {
            }
        });
        api.getStatus();
    }

    /**
     * Returns the longest string in Words and keeps the earliest one on ties because the
     * comparison is strict; e.g. {"ab","cd","e"} returns "ab". Words must have at least one
     * element.
     */
    private String LongestWords(String[] Words) {
        String Longest=Words[0];
        // 遍历数组，找到数组中最长的字符串
        for (String Longests:Words){
            if( Longest.length() < Longests.length()){
                Longest=Longests;
            }
        }
        return Longest;
    }

    /**
     * Inner class, so binding can call LongestWords and read the fragment's current mLoginSession
     * and mainActivity.
     */
    public class SmartSceneAdapter extends BaseQuickAdapter<SmartPersonalBean, BaseViewHolder> {
        private Context mContext;

        public SmartSceneAdapter(LoginSession loginSession, Context context, int layoutResId, @Nullable ArrayList<SmartPersonalBean> smartPersonalList) {
            super(layoutResId, smartPersonalList);
            mContext = context;
        }

        @Override
        protected void convert(BaseViewHolder helper, SmartPersonalBean item) {
            RoundedImageView picAvatar = helper.getView(R.id.smart_pic_avatar);
            // The label is the longest '|' piece of the description, with a fixed placeholder name
            // when the description is empty.
            if (!EmptyUtils.isEmpty(item.getItemDesc())){
                String LongWordsVcr = item.getItemDesc();
                String[] LongWords = LongWordsVcr.split("\\|");
                helper.setText(R.id.tv_item_name, LongestWords(LongWords));
            }else{
                helper.setText(R.id.tv_item_name, "暂无场景名");
            }
            showPicturePreview(picAvatar, item.getItemAvatar());
        }
        /**
         * Without a session, a fixed picture icon is shown. Otherwise a thumbnail URL is built
         * from the session and the item's path and loaded with Glide, using a gray placeholder and
         * error color and center cropping. Exceptions while building the request are printed.
         */
        public void showPicturePreview(RoundedImageView picAvatar, String path) {
            if (mLoginSession == null) {
                picAvatar.setImageResource(R.drawable.file_icon_pic);
                return;
            }
            String thumbnailUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, path);

            try {
                EliCacheGlideUrl glideUrl = new EliCacheGlideUrl(thumbnailUrl);
                Glide.with(mainActivity)
                        .load(glideUrl)
                        .apply(new RequestOptions()
                                .placeholder(R.color.bg_title_gray)
                                .error(R.color.bg_title_gray)
                                .centerCrop())
                        .into(picAvatar);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
