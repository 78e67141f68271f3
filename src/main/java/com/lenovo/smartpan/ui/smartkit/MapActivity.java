/*
 * Shows the device's geotagged files as thumbnail clusters on an AMap map, fetching the address
 * list one page at a time. Each resume restarts loading from page 0 and raises a generation
 * counter. Every asynchronous step (API callback, background conversion thread, handler message)
 * captures that generation and drops its work if it has changed. Page 0 builds a new
 * ClusterOverlay in initData and later pages append to it in addCluster. After each page's items
 * are in, sendMessage posts the next page request to the main-thread handler until the last page.
 * Tapping a cluster opens MapFileActivity with the bounding box of its items.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.map.Cluster;
import com.lenovo.smartpan.model.map.ClusterClickListener;
import com.lenovo.smartpan.model.map.ClusterItem;
import com.lenovo.smartpan.model.map.ClusterOverlay;
import com.lenovo.smartpan.model.map.RegionItem;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSListAddrAPI;
import com.lenovo.smartpan.model.oneos.bean.SmartFile;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends BaseActivity implements AMap.OnMapLoadedListener, ClusterClickListener {
    private static final int REQUEST_MAP = 0x2;
    private TextureMapView mMapView;
    private AMap mAMap;
    private ClusterOverlay mClusterOverlay;
    private int mCurPage = 0;
    private int mPages = 0;
    private ArrayList<SmartFile> mAddrList = new ArrayList<>();
    private int clusterRadius = 100;
    /**
     * Generation of the current load: raised when a page-0 load starts and on destroy, and
     * compared by all pending work before it touches the map.
     */
    private int mLoadGen = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_smartkit_map);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading from page 0 on every resume raises the generation, so a load still in flight
        // from before is abandoned and the clusters are rebuilt.
        getAddrList(0);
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
        synchronized (this) {
            // Raised under the same lock the conversion threads check, so a thread that finishes
            // after destroy returns before creating or changing the overlay.
            mLoadGen++;
        }
        // Drops queued next-page requests; any that slipped through would still fail the
        // generation check.
        mHandler.removeCallbacksAndMessages(null);
        if (mClusterOverlay != null) {
            mClusterOverlay.onDestroy();
        }
        mMapView.onDestroy();
    }

    private void initViews(Bundle savedInstanceState) {
        mMapView = $(R.id.map);
        mMapView.onCreate(savedInstanceState);
        TitleBackLayout layoutTitle = $(R.id.layout_title);
        layoutTitle.setOnClickBack(this);
        layoutTitle.setTitle(R.string.txt_map_gallery);
        if (mAMap == null) {
            initMap();
        }
    }

    private void initMap() {
        mAMap = mMapView.getMap();
        mAMap.setMyLocationEnabled(true);
        mAMap.setOnMapLoadedListener(this);
        mAMap.setMaxZoomLevel(16);
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setMyLocationButtonEnabled(true);
        mAMap.moveCamera(CameraUpdateFactory.zoomTo(4));
        mAMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(34.15, 108.55)));
    }

    private void initData(final ArrayList<SmartFile> list) {
        // Captured on the calling thread before the worker starts, so results are tied to the load
        // that asked for them.
        final int gen = mLoadGen;
        if (mAMap == null) {
            initMap();
        }
        new Thread() {
            @Override
            public void run() {
                List<ClusterItem> items = new ArrayList<ClusterItem>();
                for (SmartFile smartFile : list) {
                    double latValue = smartFile.getLat();
                    double lngValue = smartFile.getLng();
                    LatLng sourceLatLng = new LatLng(latValue, lngValue, false);
                    CoordinateConverter converter = new CoordinateConverter(MapActivity.this);
// CoordType.GPS 待转换坐标类型
                    converter.from(CoordinateConverter.CoordType.GPS);
// sourceLatLng待转换坐标点 LatLng类型
                    converter.coord(sourceLatLng);
// 执行转换操作
                    LatLng desLatLng = converter.convert();
                    // Each item keeps both the converted point and the raw GPS point, plus a
                    // thumbnail URL built from the session and the file path.
                    items.add(new RegionItem(desLatLng, sourceLatLng, OneOSAPIs.genThumbnailUrl(mLoginSession, smartFile.getPath())));
                }
                synchronized (MapActivity.this) {
                    // The check and the overlay creation run under one lock, so a newer load or
                    // destroy cannot interleave between them.
                    if (gen != mLoadGen) {
                        return;
                    }
                    // The cluster radius of 100 dp is converted to pixels for the overlay.
                    mClusterOverlay = new ClusterOverlay(mAMap, items,
                            Utils.dipToPx(clusterRadius),
                            MyApplication.getAppContext());
                    mClusterOverlay.setOnClusterClickListener(MapActivity.this);
                    // The next page is requested only after this page's overlay exists, which is
                    // what lets addCluster use mClusterOverlay without creating it.
                    sendMessage();
                }
            }
        }.start();
    }

    private void addCluster(final ArrayList<SmartFile> list) {
        final int gen = mLoadGen;
        new Thread() {
            @Override
            public void run() {
                List<ClusterItem> items = new ArrayList<ClusterItem>();
                for (SmartFile smartFile : list) {
                    double latValue = smartFile.getLat();
                    double lngValue = smartFile.getLng();
                    LatLng sourceLatLng = new LatLng(latValue, lngValue, false);
                    CoordinateConverter converter = new CoordinateConverter(MapActivity.this);
// CoordType.GPS 待转换坐标类型
                    converter.from(CoordinateConverter.CoordType.GPS);
// sourceLatLng 待转换坐标点 LatLng类型
                    converter.coord(sourceLatLng);
// 执行转换操作
                    LatLng desLatLng = converter.convert();

                    items.add(new RegionItem(desLatLng, sourceLatLng, OneOSAPIs.genThumbnailUrl(mLoginSession, smartFile.getPath())));
                }
                synchronized (MapActivity.this) {
                    if (gen != mLoadGen) {
                        return;
                    }
                    // Appends to the overlay built by the page-0 thread of the same generation.
                    mClusterOverlay.addClusterItems(items);
                    sendMessage();
                }
            }
        }.start();
    }

    private void sendMessage() {
        // mCurPage and mPages come from the last successful response; with 3 pages, page 0
        // requests 1, page 1 requests 2, and page 2 stops, while 0 or 1 pages send nothing.
        if(mCurPage < mPages - 1) {
            Message msg = Message.obtain();
            msg.what = REQUEST_MAP;
            // The generation rides in arg1 so the handler can tell requests from an older load.
            msg.arg1 = mLoadGen;
            Bundle data = new Bundle();
            data.putInt("page", mCurPage + 1);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }

    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_MAP:
                    int page = msg.getData().getInt("page");
                    // A request from a superseded load or a destroyed activity is ignored.
                    if (msg.arg1 == mLoadGen) {
                        getAddrList(page);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onMapLoaded() {
        // My-location is on only while the map is loading and is turned off once it has loaded.
        mAMap.setMyLocationEnabled(false);
    }

    /**
     * 点击事件回调方法
     *
     * @param marker
     * @param clusterItems
     */
    @Override
    public void onClick(Marker marker, List<ClusterItem> clusterItems) {
        if (marker == null) {
            return;
        }

        // The bounds span every item's getResLatLng point, so southwest and northeast enclose the
        // whole tapped group.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (ClusterItem clusterItem : clusterItems) {
            builder.include(clusterItem.getResLatLng());
        }
        LatLngBounds latLngBounds = builder.build();
        LatLng southwest = latLngBounds.southwest;
        LatLng northeast = latLngBounds.northeast;
        // Only markers whose attached object is exactly a Cluster open the file list; other
        // markers do nothing.
        if (marker.getObject().getClass().equals(Cluster.class)) {
            Intent intent = new Intent(this, MapFileActivity.class);
            intent.putExtra("swLng", southwest.longitude);
            intent.putExtra("swLat", southwest.latitude);
            intent.putExtra("neLng", northeast.longitude);
            intent.putExtra("neLat", northeast.latitude);
            startActivity(intent);
        }
    }

    private void getAddrList(int page) {
        // Only a page-0 request starts a new generation; later pages reuse the current one.
        if (page == 0) {
            synchronized (this) {
                mLoadGen++;
            }
        }
        final int gen = mLoadGen;
        OneOSListAddrAPI listAddrAPI = new OneOSListAddrAPI(mLoginSession);
        listAddrAPI.setOnListListener(new OneOSListAddrAPI.OnListAddrListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url, int statusCode, int curPage, int pages, ArrayList<SmartFile> addrList) {
                // Responses from an older generation are discarded so they cannot mix into the
                // current map.
                if (gen != mLoadGen) {
                    return;
                }
                mCurPage = curPage;
                mPages = pages;
                // A first page replaces everything: the old overlay is destroyed and the
                // accumulated list is cleared before the new overlay is built.
                if (mCurPage == 0) {
                    if (mClusterOverlay != null) {
                        mClusterOverlay.onDestroy();
                        mClusterOverlay = null;
                    }
                    mAddrList.clear();
                    initData(addrList);
                } else {
                    addCluster(addrList);
                }
                // The files are added after the conversion thread has been started, and the thread
                // iterates its own addrList argument.
                mAddrList.addAll(addrList);
            }

            @Override
            public void onFailure(String url, int statusCode, String errorMsg) {

            }
        });
        // Either the callback or the handler continues to the next page, so paging runs one
        // request at a time.
        listAddrAPI.list(page);
    }
}
