/*
 * Shows photo locations on an AMap view as clustered markers, plus a horizontal list of personal
 * entries that opens their detail screen. Locations arrive page by page from OneOSListAddrAPI:
 * page 0 builds a fresh ClusterOverlay, later pages add items to it, and each page's coordinates
 * are converted from GPS on a background thread. At the end of that thread sendMessage posts the
 * next page index to the main-looper mHandler, which calls getAddrList again, so pages are fetched
 * one after another. endRequest marks whether such a chain is running and keeps onStart from
 * starting a second one. Tapping a cluster opens MapFileActivity with the bounding box of its
 * items.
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
import com.lenovo.smartpan.model.oneos.bean.SmartFile;
import com.lenovo.smartpan.model.oneos.bean.SmartPersonalBean;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

public class SmartMapFragment extends Fragment implements View.OnClickListener, AMap.OnMapLoadedListener, ClusterClickListener {
    private static final String TAG = "SmartMapFragment";
    private MainActivity mainActivity;
    private LoginSession mLoginSession;
    private AMap mAMap;
    private SmartPicPersonalAdapter mAdapter;
    private RelativeLayout mLayoutPersonal;
    private RecyclerView recyclerView;
    /**
     * Message code that mHandler treats as a request for the next page of locations.
     */
    private static final int REQUEST_MAP = 2;
    //  分页请求返回的当前页
    private int mCurPage = 0;
    //  分页请求返回的总页数
    private int mPages = 0;
    //  全量地址文件列表
    private ArrayList<SmartFile> mAddrList = new ArrayList<>();
    private ClusterOverlay mClusterOverlay;

    private int clusterRadius = 100;//聚合半径（dp）
    private TextureMapView mMapView;
    private ArrayList<SmartPersonalBean> mSmartPersonalList = new ArrayList<>();
    private View view;

    /**
     * True when no page chain is in flight: getAddrList sets it false, and it returns to true only
     * on a failure or once the last page has arrived.
     */
    private boolean endRequest = true;
    /**
     * When true, the next onStart reloads the map even if the main tab index is not 3; onStart
     * resets it to false.
     */
    public boolean isReload = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_smartkit_map, container, false);
        mainActivity = (MainActivity)getActivity();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        recyclerView = mainActivity.$(view, R.id.recycler_view);
        mLayoutPersonal = mainActivity.$(view, R.id.layout_title_personal);
        mLayoutPersonal.setOnClickListener(this);
        initViews(view, savedInstanceState);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_title_personal:
                gotoAllPersonalList();
                break;
            default:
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
        mLoginSession = LoginManage.getInstance().getLoginSession();
        // Reloads only while MainActivity reports tab index 3 or isReload is set; otherwise the
        // map keeps its current markers.
        if (mainActivity.mCurPageIndex == 3 || isReload) {
            if (mainActivity.isNeedRefreshToken()) {
                // When MainActivity says the token needs refreshing, the reload waits 2000 ms; the
                // runnable checks endRequest again because a chain may have started during the
                // wait.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(endRequest) {
                            mAddrList.clear();
                            getAddrList(0);
                        }
                    }
                }, 2000);
            } else {
                if(endRequest) {
                    mAddrList.clear();
                    getAddrList(0);
                }
            }
            isReload = false;
            mMapView.onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the delayed reload and any queued page request so neither calls getAddrList after
        // the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if (mClusterOverlay != null) {
            mClusterOverlay.onDestroy();
        }
        if(mMapView != null) {
            mMapView.onDestroy();
        }
    }


    private void initViews(View view, Bundle savedInstanceState) {
        // Runs before mMapView is looked up; it only needs recyclerView, which onCreateView has
        // already assigned.
        initAdapter(mSmartPersonalList);
        mMapView = mainActivity.$(view, R.id.map);
        ImageView emptyLayout = mainActivity.$(view, R.id.layout_empty, View.GONE);
        TextView textView = mainActivity.$(view, R.id.btn_smart_pic_personal_more, View.GONE);
        mMapView.onCreate(savedInstanceState);// 此方法必须调用
        TitleBackLayout titleBackLayout = mainActivity.$(view, R.id.layout_title);
        titleBackLayout.setBackVisible(false);
        titleBackLayout.setTitle(R.string.txt_map_gallery);
        // initData repeats this null check, so the map is set up by whichever of the two runs
        // first.
        if (mAMap == null) {
            initMap();
        }
        RelativeLayout layout_personal = mainActivity.$(view, R.id.layout_personal, View.GONE);
    }

    private void initMap() {
        mAMap = mMapView.getMap();
        // Location display is turned on here and switched off again in onMapLoaded.
        mAMap.setMyLocationEnabled(true);
        mAMap.setOnMapLoadedListener(this);
        // Caps zoom at 16 and places the camera at zoom 4 over a fixed point before any markers
        // exist.
        mAMap.setMaxZoomLevel(16);
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setMyLocationButtonEnabled(true);//是否显示定位按钮
        mAMap.moveCamera(CameraUpdateFactory.zoomTo(4));
        mAMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(34.15,108.55)));
    }

    private void initAdapter(final ArrayList<SmartPersonalBean> mSmartPersonalList) {
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mainActivity);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new SmartPicPersonalAdapter(mLoginSession, getContext(), R.layout.item_smart_all_gridview, mSmartPersonalList);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (ClickUtils.isFastClick()) {
                    String cId = mSmartPersonalList.get(position).getItemCId();
                    String avatar = mSmartPersonalList.get(position).getItemAvatar();
                    // Falls back to the default detail title when the entry has no name, so
                    // SmartDetailActivity gets that title instead of an empty name.
                    String name = EmptyUtils.isEmpty(mSmartPersonalList.get(position).getItemName()) ? getResources().getString(R.string.default_detail_title) : mSmartPersonalList.get(position).getItemName();
                    Intent intent = new Intent(mainActivity, SmartDetailActivity.class);
                    intent.putExtra("cid", cId);
                    intent.putExtra("name", name);
                    intent.putExtra("avatar", avatar);
                    startActivity(intent);
                }
            }
        });
    }

    private void getAddrList(final int pageIndex) {
        endRequest = false;
        OneOSListAddrAPI api = new OneOSListAddrAPI(mLoginSession);
        api.setOnListListener(new OneOSListAddrAPI.OnListAddrListener() {
            @Override
            public void onStart(String devId) {

            }

            @Override
            public void onSuccess(String devId, int totalPage, int currentPage, int pageNum, ArrayList<SmartFile> list) {
                // mPages takes pageNum, not totalPage; pages count from 0, so the last page is the
                // one whose index reaches mPages - 1.
                mCurPage = currentPage;
                mPages = pageNum;
                // Page 0 starts over: the old overlay is destroyed and initData builds a new one;
                // any other page is added to the existing overlay.
                if (mCurPage == 0) {
                    if (mClusterOverlay != null) {
                        mClusterOverlay.onDestroy();
                    }
                    mAddrList.clear();
                    initData(list);
                } else {
                    addCluster(list);
                }
                // Example: with pageNum 3, pages 0 and 1 each queue the next page through
                // sendMessage, and page 2 satisfies 2 >= 2, which ends the chain.
                if (mCurPage >= mPages - 1) {
                    endRequest = true;
                }
                // Appended after the branch, so for page 0 the list is cleared first and then
                // holds only that page.
                mAddrList.addAll(list);
            }

            @Override
            public void onFailure(String devId, int errorNo, String strMsg) {
                // A failed page ends the chain: no further page is queued, and the next qualifying
                // onStart starts again from page 0.
                endRequest = true;
            }
        });
        api.list(pageIndex);
    }

    private void initData(final ArrayList<SmartFile> smartFiles) {
        if(mAMap == null) {
            initMap();
        }
        // Conversion and overlay construction run off the main thread; only the next page request
        // goes back to the main looper, through sendMessage.
        new Thread() {
            @Override
            public void run() {
                List<ClusterItem> items = new ArrayList<ClusterItem>();
                for (SmartFile file : smartFiles) {
                    double lat = file.getLat();
                    double lon = file.getLng();
                    LatLng latLng_g = new LatLng(lat, lon, false);
                    CoordinateConverter converter  = new CoordinateConverter(mainActivity);
                    // CoordType.GPS 待转换坐标类型
                    converter.from(CoordinateConverter.CoordType.GPS);
                    // sourceLatLng待转换坐标点
                    converter.coord(latLng_g);
                    // 执行转换操作
                    LatLng destLatLng_gd = converter.convert();

                    // Each RegionItem receives the converted point, the original GPS point and a
                    // thumbnail URL built from the file's path.
                    items.add(new RegionItem(destLatLng_gd, latLng_g, OneOSAPIs.genThumbnailUrl(mLoginSession, file.getPath())));
                }
                // clusterRadius is converted from dp to pixels for the current screen before the
                // overlay is created.
                mClusterOverlay = new ClusterOverlay(mAMap, items, Utils.dipToPx(clusterRadius), MyApplication.getAppContext());
                mClusterOverlay.setOnClusterClickListener(SmartMapFragment.this);
                // Called only after mClusterOverlay is assigned, so when the next page reaches
                // addCluster the overlay already exists.
                sendMessage();
            }
        }.start();
    }

    private void addCluster(final ArrayList<SmartFile> smartFiles) {
        /**
         * 在子线程添加ClusterItem。
         * 注：使用clusteroverlay.addClusterItem()和clusteroverlay.addClusterItems() 必须在子线程中执行。
         */
        new Thread() {
            @Override
            public void run() {
                List<ClusterItem> items = new ArrayList<>();
                for (SmartFile file : smartFiles) {
                    double lat = file.getLat();
                    double lon = file.getLng();
                    LatLng latLng_g = new LatLng(lat, lon, false);
                    CoordinateConverter converter  = new CoordinateConverter(mainActivity);
                    // CoordType.GPS 待转换坐标类型
                    converter.from(CoordinateConverter.CoordType.GPS);
                    // sourceLatLng待转换坐标点
                    converter.coord(latLng_g);
                    // 执行转换操作
                    LatLng destLatLng_gd = converter.convert();

                    items.add(new RegionItem(destLatLng_gd, latLng_g, OneOSAPIs.genThumbnailUrl(mLoginSession, file.getPath())));
                }
                // Relies on the overlay built for page 0; later pages are requested only through
                // sendMessage calls made after it was assigned.
                mClusterOverlay.addClusterItems(items);
                sendMessage();
            }
        }.start();
    }

    /**
     * Bound to the main looper so getAddrList runs on the UI thread, even though sendMessage is
     * called from the worker threads.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REQUEST_MAP) {
                int pageIndex = msg.getData().getInt("page");
                getAddrList(pageIndex);
            }
            super.handleMessage(msg);
        }
    };

    private void sendMessage() {
        // Queues page mCurPage + 1 only while pages remain. Example: mCurPage 0 and mPages 3 posts
        // page 1, while mCurPage 2 posts nothing.
        if (mCurPage < mPages - 1) {
            Message message = Message.obtain();
            message.what = REQUEST_MAP;
            Bundle bundle = new Bundle();
            int page = mCurPage + 1;
            bundle.putInt("page", page);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onMapLoaded() {
        mAMap.setMyLocationEnabled(false);// 设置为false  取消已经添加的蓝色点位置标识
    }

    /**
     * 点击地图中点的光标，跳转到地址列表，并传入范围
     * @param marker 对应的聚合点
     * @param list 聚合中所有元素
     */
    @Override
    public void onClick(Marker marker, List<ClusterItem> list) {
        // The bounds cover the getResLatLng point of every item in the tapped cluster.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (ClusterItem clusterItem : list) {
            builder.include(clusterItem.getResLatLng());
        }
        LatLngBounds latLngBounds = builder.build();
        LatLng southwest = latLngBounds.southwest;
        LatLng northeast = latLngBounds.northeast;
        // getClass().equals matches only the exact Cluster class, not subclasses; taps on markers
        // holding any other object open nothing.
        if (marker.getObject().getClass().equals(Cluster.class)) {
            Intent intent = new Intent(mainActivity, MapFileActivity.class);
            // The south-west and north-east corners are passed as four separate doubles for
            // MapFileActivity to read back.
            intent.putExtra("swLng", southwest.longitude);
            intent.putExtra("swLat", southwest.latitude);
            intent.putExtra("neLng", northeast.longitude);
            intent.putExtra("neLat", northeast.latitude);
            startActivity(intent);
        }
    }
}
