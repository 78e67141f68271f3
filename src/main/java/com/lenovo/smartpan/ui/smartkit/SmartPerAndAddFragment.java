/*
 * Shows a horizontal list of personal smart albums and a clustered map of geotagged files for the
 * current login session. On start it requests the personal list and page 0 of the address list. An
 * empty personal list leads to a second list query and then a creation-status query, and these
 * decide which empty-state view is shown. Address pages arrive one at a time: each success builds
 * or extends the cluster overlay on a worker thread, and that thread posts a main-looper message
 * asking for the next page until the last page. The endRequest flag is cleared when a page fetch
 * starts and set again after the last page or a failure, so onStart does not begin a new paging
 * run while one is still in progress.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.SmartPicPersonalAdapter;
import com.lenovo.smartpan.model.map.Cluster;
import com.lenovo.smartpan.model.map.ClusterClickListener;
import com.lenovo.smartpan.model.map.ClusterItem;
import com.lenovo.smartpan.model.map.ClusterOverlay;
import com.lenovo.smartpan.model.map.RegionItem;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSListAddrAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartGetStatusAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartListAPI;
import com.lenovo.smartpan.model.oneos.bean.SmartFile;
import com.lenovo.smartpan.model.oneos.bean.SmartPersonalBean;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SmartPerAndAddFragment extends Fragment implements View.OnClickListener, AMap.OnMapLoadedListener
        , ClusterClickListener {

    private static final String TAG = SmartPerAndAddFragment.class.getSimpleName();
    /**
     * Message code handled by mHandler; the message Bundle carries the next address page under the
     * key "page".
     */
    private static final int REQUEST_MAP = 2;
    private View view;
    /**
     * recycler view
     */
    private RecyclerView recyclerView;

    /**
     * RelativeLayout:个人智能相册
     */
    private RelativeLayout mLayoutPersonal;

    private MainActivity mainActivity;
    private SmartPicPersonalAdapter mAdapter;
    private LoginSession mLoginSession;


    /**
     * 更多
     **/
    private TextView mMoreTv;

    /**
     * 地图
     **/
    private TextureMapView mMapView;
    private AMap mAMap;
    private ImageView emptyLayout;
    private TextView emptyTextView;
    /**
     * Last code returned by the status query; a positive value shows the empty text, and zero or
     * below shows the empty image.
     */
    private int createStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_smartkit_per_add, container, false);
        // Set before initViews, because every view lookup in initViews goes through mainActivity.
        mainActivity = (MainActivity) getActivity();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews(view, savedInstanceState);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_title_personal:
                gotoAllPersonalList();
                break;
        }
    }

    private void gotoAllPersonalList() {
        Intent intent = new Intent(mainActivity, SmartAllListActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so requests use the current session. When isReload was set from
        // outside, the shown albums are dropped and the adapter is given the new session before
        // any refetch.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (isReload) {
            mSmartPersonalList.clear();
            mAdapter.setLoginSession(mLoginSession);
            mAdapter.notifyDataSetChanged();
            isReload = false;
        }

        // When the activity reports a token refresh, the fetch waits 2000 ms and re-reads the
        // session inside the runnable, so the requests use the session as it stands after the
        // wait. In both branches endRequest stops an address paging run that is still in progress
        // from being restarted.
        if (mainActivity.isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (endRequest) {
                        mLoginSession = LoginManage.getInstance().getLoginSession();
                        getPersonalList();
                        getAddrList(0);
                    }
                }
            }, 2000);
        } else {
            if (endRequest) {
                getPersonalList();
                getAddrList(0);
            }
        }
        mMapView.onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause (),实现地图生命周期管理
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the delayed fetch and any queued next-page messages so that none of them run after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
        if (mClusterOverlay != null) {
            mClusterOverlay.onDestroy();
        }
        //销毁地图
        mMapView.onDestroy();
    }

    private void initViews(View view, Bundle savedInstanceState) {
        recyclerView = mainActivity.$(view, R.id.recycler_view);

        mLayoutPersonal = mainActivity.$(view, R.id.layout_title_personal);
        mLayoutPersonal.setOnClickListener(this);
        // Binds mSmartPersonalList itself. Later code clears and refills that same list and calls
        // notifyDataSetChanged, so the adapter sees the changes. recyclerView must already be
        // found at this point.
        initAdapter(mSmartPersonalList);

        mMapView = mainActivity.$(view, R.id.map);
        emptyLayout = mainActivity.$(view, R.id.layout_empty, View.GONE);
        emptyTextView = mainActivity.$(view, R.id.text_empty, View.GONE);
        mMoreTv = mainActivity.$(view, R.id.btn_smart_pic_personal_more, View.GONE);

        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mMapView.onCreate(savedInstanceState);
        // The map view's onCreate must run before getMap is used in initMap.
        if (mAMap == null) {
            initMap();
        }

        mPersonalLayout = mainActivity.$(view, R.id.layout_personal);
        if (null != mLoginSession ) {
            // The personal section is shown only when the device version number parses to at least
            // 5011401. With no session, the layout keeps the visibility it was inflated with.
            if( Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) >= 5011401){
                mPersonalLayout.setVisibility(View.VISIBLE);
            }else{
                mPersonalLayout.setVisibility(View.GONE);
            }
        }
    }
    private RelativeLayout mPersonalLayout;

    private void initMap() {
        mAMap = mMapView.getMap();
        //设置定位按钮
        mAMap.setMyLocationEnabled(true);
        mAMap.setOnMapLoadedListener(this);
        //设置点击监听事件
        mAMap.setOnMapClickListener(latLng -> {
            startActivity(new Intent(mainActivity, MapActivity.class));
        });
        //设置最大缩放级别
        mAMap.setMaxZoomLevel(16f);
        //设置缩放按钮不显示
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        //设置定位按钮显示
        mAMap.getUiSettings().setMyLocationButtonEnabled(true);

        //设置中心点和缩放比例
        mAMap.moveCamera(CameraUpdateFactory.zoomTo(4));
        // Zoom and center are two separate camera moves: zoom level 4 first, then this fixed
        // starting center.
        mAMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(34.15, 108.55)));
    }

    /**
     * Paging state copied from the last successful address response. mCurPage is zero-based and
     * mPages is the total page count.
     */
    private int mCurPage = 0;
    private int mPages = 0;
    private ArrayList<SmartFile> mAddrList = new ArrayList<>();
    private ClusterOverlay mClusterOverlay;
    /**
     * Cluster radius in dp; initData converts it to pixels for the overlay.
     */
    private int clusterRadius = 100;

    /**
     * 初始化智能相册recycler view 数据
     */
    private ArrayList<SmartPersonalBean> mSmartPersonalList = new ArrayList<>();
    /**
     * True when no address paging run is active. Only true allows onStart to call getAddrList(0).
     */
    private boolean endRequest = true;

    /**
     * 初始化初始化智能相册recycler view
     */
    private void initAdapter(ArrayList<SmartPersonalBean> mSmartPersonalList) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new SmartPicPersonalAdapter(mLoginSession,getContext(), R.layout.item_smart_all_gridview, mSmartPersonalList);
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (ClickUtils.isFastClick()) {
                    // The cid and avatar are passed unchanged. An empty item name is replaced by
                    // the default detail title string before the three extras go to
                    // SmartDetailActivity.
                    String cId = mSmartPersonalList.get(position).getItemCId();
                    String avatar = mSmartPersonalList.get(position).getItemAvatar();
                    String name;
                    if (EmptyUtils.isEmpty(mSmartPersonalList.get(position).getItemName())) {
                        name = getResources().getString(R.string.default_detail_title);
                    } else {
                        name = mSmartPersonalList.get(position).getItemName();
                    }
                    Intent intent = new Intent(mainActivity, SmartDetailActivity.class);
                    intent.putExtra("cid", cId);
                    intent.putExtra("name", name);
                    intent.putExtra("avatar", avatar);
                    startActivity(intent);
                }
            }
        });
    }



    /**
     * 获取个人相册列表
     */
    private void getPersonalList() {
        // Skips the request on devices below the version threshold. With a null session the check
        // is skipped and the request is still built.
        if(null != mLoginSession && Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) < 5011401){
            return;
        }
        OneOSSmartListAPI api = new OneOSSmartListAPI(mLoginSession);
        api.setOnListListener(new OneOSSmartListAPI.OnListPersonalListener() {
            @Override
            public void onSuccess(String url, ArrayList<SmartPersonalBean> picsLists) {
                // The result replaces the adapter's list. An empty result hands the empty-state
                // decision to getAllSmartList. Otherwise the header becomes clickable and the More
                // text is shown.
                mSmartPersonalList.clear();
                mSmartPersonalList.addAll(picsLists);
                if (EmptyUtils.isEmpty(picsLists)) {
                    getAllSmartList();
                } else {
                    //个人智能相册有数据时，取消添加提示视图和地址列表
                    emptyLayout.setVisibility(View.GONE);
                    emptyTextView.setVisibility(View.GONE);
                    mMoreTv.setVisibility(View.VISIBLE);
                    mLayoutPersonal.setClickable(true);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String s, int errorNo, String strMsg) {
                // On failure the error only goes to HttpErrorNo.getDeviceMsg, and the list and
                // views stay as they were.
                HttpErrorNo.getDeviceMsg(errorNo, strMsg);
            }

            @Override
            public void onStart(String url) {
            }
        });
        api.list(0);
    }

    /**
     * Same list API but called with argument 1. A non-empty result shows More, makes the header
     * clickable and shows the empty image. An empty result leads to checkCreateStatus, but only
     * when the user is logged in, device info exists and the version is at least 5020302.
     */
    private void getAllSmartList() {
        OneOSSmartListAPI api = new OneOSSmartListAPI(mLoginSession);
        api.setOnListListener(new OneOSSmartListAPI.OnListPersonalListener() {
            @Override
            public void onSuccess(String url, ArrayList<SmartPersonalBean> picsLists) {
                if (!EmptyUtils.isEmpty(picsLists)) {
                    mMoreTv.setVisibility(View.VISIBLE);
                    mLayoutPersonal.setClickable(true);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    if (LoginManage.getInstance().isLogin() && mLoginSession.getDeviceInfo() != null) {
                        if( Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) < 5020302){
                            return;
                        }
                        checkCreateStatus();
                    }
                }
            }

            @Override
            public void onFailure(String s, int errorNo, String strMsg) {
                HttpErrorNo.getDeviceMsg(errorNo, strMsg);
            }

            @Override
            public void onStart(String url) {

            }
        });
        api.list(1);
    }

    private void checkCreateStatus() {
        OneOSSmartGetStatusAPI getStatusAPI = new OneOSSmartGetStatusAPI(mLoginSession);
        getStatusAPI.setOnGetStatusListener(new OneOSSmartGetStatusAPI.OnGetStatusListener() {
            @Override
            public void onSuccess(String url, int code) {
                // Both outcomes hide More and make the header unclickable. Only the choice between
                // empty text and empty image depends on the code.
                createStatus = code;
                mMoreTv.setVisibility(View.GONE);
                mLayoutPersonal.setClickable(false);
                if (createStatus > 0) {
                    emptyTextView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyTextView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {

            }

            @Override
            public void onStart(String url) {

            }
        });
        getStatusAPI.getStatus();
    }

    private void getAddrList(int page) {
        // Cleared before the request, so any onStart that runs while pages are still arriving
        // skips a new run.
        endRequest = false;
        OneOSListAddrAPI api = new OneOSListAddrAPI(mLoginSession);
        api.setOnListListener(new OneOSListAddrAPI.OnListAddrListener() {
            @Override
            public void onSuccess(String url, int count, int page, int pages, ArrayList<SmartFile> files) {
                // Page 0 starts over: the old overlay is destroyed, the stored list is cleared and
                // a new overlay is built. Later pages are added to the existing overlay. In both
                // cases the files are appended to mAddrList.
                mCurPage = page;
                mPages = pages;
                if (mCurPage == 0) {
                    if (mClusterOverlay != null) {
                        mClusterOverlay.onDestroy();
                    }
                    mAddrList.clear();
                    initData(files);
                } else {
                    addCluster(files);
                }
                mAddrList.addAll(files);
                // Example: with pages = 3, the response for page 2 gives 2 <= 2 and ends the run.
                // With pages = 0, page 0 gives -1 <= 0 and also ends it.
                if ((mPages - 1) <= mCurPage) {
                    endRequest = true;
                }
            }

            @Override
            public void onFailure(String s, int i, String s1) {
                // A failed page ends the run, so the next onStart can start again from page 0.
                endRequest = true;
            }

            @Override
            public void onStart(String s) {

            }
        });
        api.list(page);
    }

    private void initData(final ArrayList<SmartFile> smartFiles) {
        if (mAMap == null) {
            initMap();
        }
        // Coordinate conversion runs on a new thread. The overlay is assigned there before
        // sendMessage asks for page 1, so by the time addCluster runs for later pages,
        // mClusterOverlay exists.
        new Thread() {
            @Override
            public void run() {
                List<ClusterItem> items = new ArrayList<>();
                for (SmartFile smartFile : smartFiles) {
                    double lat = smartFile.getLat();
                    double lng = smartFile.getLng();
                    // Raw GPS coordinates are converted to the map's coordinate system. RegionItem
                    // keeps both the converted and the raw point, plus a thumbnail URL built from
                    // the file path.
                    LatLng gps = new LatLng(lat, lng, false);
                    LatLng map = new CoordinateConverter(mainActivity)
                            .coord(gps)
                            .from(CoordinateConverter.CoordType.GPS)
                            .convert();
                    RegionItem item = new RegionItem(map, gps, OneOSAPIs.genThumbnailUrl(mLoginSession, smartFile.getPath()));
                    items.add(item);
                }
                mClusterOverlay = new ClusterOverlay(mAMap, items, Utils.dipToPx(clusterRadius), MyApplication.getAppContext());
                mClusterOverlay.setOnClusterClickListener(SmartPerAndAddFragment.this);
                sendMessage();
            }
        }.start();
    }

    private void addCluster(final ArrayList<SmartFile> smartFiles) {
        new Thread() {
            @Override
            public void run() {
                List<ClusterItem> items = new ArrayList<>();
                for (SmartFile smartFile : smartFiles) {
                    double lat = smartFile.getLat();
                    double lng = smartFile.getLng();
                    LatLng gps = new LatLng(lat, lng, false);
                    LatLng map = new CoordinateConverter(mainActivity)
                            .coord(gps)
                            .from(CoordinateConverter.CoordType.GPS)
                            .convert();
                    RegionItem item = new RegionItem(map, gps, OneOSAPIs.genThumbnailUrl(mLoginSession, smartFile.getPath()));
                    items.add(item);
                }
                // Adds this page's items to the overlay that the page-0 initData created.
                mClusterOverlay.addClusterItems(items);
                sendMessage();
            }
        }.start();
    }

    private void sendMessage() {
        // Reads paging values that the success callback set before it started the thread. Example:
        // with mPages = 3, mCurPage = 0 posts page 1, while mCurPage = 2 posts nothing.
        if (mCurPage < mPages - 1) {
            Message msg = Message.obtain();
            msg.what = REQUEST_MAP;
            Bundle data = new Bundle();
            data.putInt("page", (mCurPage + 1));
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }

    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_MAP:
                    // Runs on the main looper, so each next-page request starts on the main
                    // thread.
                    int page = msg.getData().getInt("page");
                    getAddrList(page);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onMapLoaded() {
        // Location display, turned on in initMap, is turned off once the map has finished loading.
        mAMap.setMyLocationEnabled(false);
    }

    @Override
    public void onClick(Marker marker, List<ClusterItem> clusterItems) {
        // A null marker is treated as a request to open the full map screen.
        if (marker == null) {
            Intent intent = new Intent(mainActivity, MapActivity.class);
            startActivity(intent);
            return;
        }
        // Builds bounds that span every clicked item's coordinates. The southwest and northeast
        // corners go to MapFileActivity as four double extras.
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (ClusterItem clusterItem : clusterItems) {
            b.include(clusterItem.getResLatLng());
        }
        LatLngBounds bounds = b.build();
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;

        // Only a marker whose object has exactly the Cluster class opens the file screen; any
        // other object does nothing.
        if (marker.getObject().getClass().equals(Cluster.class)) {
            Intent intent = new Intent(mainActivity, MapFileActivity.class);
            intent.putExtra("swLng", sw.longitude);
            intent.putExtra("swLat", sw.latitude);
            intent.putExtra("neLng", ne.longitude);
            intent.putExtra("neLat", ne.latitude);
            startActivity(intent);
        }
    }

    /**
     * Set by outside code. The next onStart clears the personal list and hands the current session
     * to the adapter, then resets the flag.
     */
    public boolean isReload = false;
}
