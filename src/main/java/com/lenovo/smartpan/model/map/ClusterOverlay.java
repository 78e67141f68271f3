package com.lenovo.smartpan.model.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws map items as clusters on an AMap: items whose markers would lie closer than the cluster
 * radius on screen are merged into one marker showing the first item's thumbnail and the count.
 * The grouping is redone whenever the zoom level changes or items are added. Items may be added
 * from any thread; the grouping runs on a worker thread and the markers are changed on the main
 * thread. Every marker carries its Cluster as getObject().
 */
public class ClusterOverlay implements AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {

    private static final int THUMB_CACHE_SIZE = 64;

    private final AMap mAMap;
    private final Context mContext;
    /**
     * Cluster radius in screen pixels.
     */
    private final int mClusterSize;
    private final List<ClusterItem> mClusterItems = new ArrayList<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread mWorkThread;
    private final Handler mWorkHandler;

    /* Main thread only. */
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<CustomTarget<Bitmap>> mThumbTargets = new ArrayList<>();
    private final LruCache<String, Bitmap> mThumbCache = new LruCache<>(THUMB_CACHE_SIZE);
    private float mLastZoom = -1;
    private int mGeneration = 0;

    private ClusterClickListener mClusterClickListener;
    private volatile boolean isDestroyed = false;

    private final int mIconSize;
    private final int mFrameSize;
    private final int mBadgeRadius;
    private final int mBorder;

    public ClusterOverlay(AMap amap, List<ClusterItem> items, int clusterSize, Context context) {
        mAMap = amap;
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mClusterSize = clusterSize;
        if (items != null) {
            mClusterItems.addAll(items);
        }
        float density = mContext.getResources().getDisplayMetrics().density;
        mFrameSize = (int) (48 * density + 0.5f);
        mBadgeRadius = (int) (9 * density + 0.5f);
        mIconSize = mFrameSize + mBadgeRadius;
        mBorder = Math.max(1, (int) (2 * density + 0.5f));

        mWorkThread = new HandlerThread("ClusterOverlay");
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());

        // Callers build the overlay on worker threads; the map is only touched on the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed) {
                    return;
                }
                mAMap.addOnCameraChangeListener(ClusterOverlay.this);
                mAMap.addOnMarkerClickListener(ClusterOverlay.this);
                requestCluster();
            }
        });
    }

    public void setOnClusterClickListener(ClusterClickListener listener) {
        mClusterClickListener = listener;
    }

    /**
     * Adds items (e.g. the next page of the address list) and regroups all items.
     */
    public void addClusterItems(List<ClusterItem> items) {
        if (items == null || items.isEmpty() || isDestroyed) {
            return;
        }
        synchronized (mClusterItems) {
            mClusterItems.addAll(items);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                requestCluster();
            }
        });
    }

    /**
     * Removes the markers, stops the worker thread and detaches from the map.
     */
    public void onDestroy() {
        isDestroyed = true;
        mWorkHandler.removeCallbacksAndMessages(null);
        mWorkThread.quitSafely();
        mMainHandler.removeCallbacksAndMessages(null);
        Runnable cleanup = new Runnable() {
            @Override
            public void run() {
                mAMap.removeOnCameraChangeListener(ClusterOverlay.this);
                mAMap.removeOnMarkerClickListener(ClusterOverlay.this);
                clearMarkers();
                mThumbCache.evictAll();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cleanup.run();
        } else {
            mMainHandler.post(cleanup);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Panning keeps the screen distances between markers; only a new zoom level regroups.
        if (cameraPosition != null && cameraPosition.zoom != mLastZoom) {
            requestCluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Object object = marker == null ? null : marker.getObject();
        if (!(object instanceof Cluster)) {
            return false;
        }
        if (mClusterClickListener != null) {
            mClusterClickListener.onClick(marker, new ArrayList<>(((Cluster) object).getClusterItems()));
        }
        return true;
    }

    /**
     * Main thread: reads the scale of the current zoom and starts a grouping on the worker thread.
     * A newer request makes the results of an older one be dropped.
     */
    private void requestCluster() {
        if (isDestroyed) {
            return;
        }
        CameraPosition position = mAMap.getCameraPosition();
        mLastZoom = position != null ? position.zoom : -1;
        // Metres on the ground covered by the cluster radius at this zoom.
        final double distance = mAMap.getScalePerPixel() * mClusterSize;
        final int generation = ++mGeneration;
        mWorkHandler.removeCallbacksAndMessages(null);
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<Cluster> clusters = buildClusters(distance);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed && generation == mGeneration) {
                            showClusters(clusters);
                        }
                    }
                });
            }
        });
    }

    /**
     * Worker thread: each item joins the first cluster whose centre is within the distance, or
     * starts a new cluster at its own position.
     */
    private List<Cluster> buildClusters(double distance) {
        List<ClusterItem> items;
        synchronized (mClusterItems) {
            items = new ArrayList<>(mClusterItems);
        }
        List<Cluster> clusters = new ArrayList<>();
        for (ClusterItem item : items) {
            if (isDestroyed) {
                break;
            }
            if (item == null || item.getPosition() == null) {
                continue;
            }
            Cluster target = null;
            for (Cluster cluster : clusters) {
                if (AMapUtils.calculateLineDistance(cluster.getCenterLatLng(), item.getPosition()) < distance) {
                    target = cluster;
                    break;
                }
            }
            if (target == null) {
                target = new Cluster(item.getPosition());
                clusters.add(target);
            }
            target.addClusterItem(item);
        }
        return clusters;
    }

    private void showClusters(List<Cluster> clusters) {
        clearMarkers();
        float anchorX = (mFrameSize / 2f) / mIconSize;
        float anchorY = (mBadgeRadius + mFrameSize / 2f) / mIconSize;
        for (Cluster cluster : clusters) {
            String path = cluster.getClusterItems().get(0).getPath();
            MarkerOptions options = new MarkerOptions()
                    .position(cluster.getCenterLatLng())
                    .anchor(anchorX, anchorY)
                    .icon(BitmapDescriptorFactory.fromBitmap(drawIcon(path == null ? null : mThumbCache.get(path),
                            cluster.getClusterCount())));
            Marker marker = mAMap.addMarker(options);
            if (marker == null) {
                continue;
            }
            marker.setObject(cluster);
            cluster.setMarker(marker);
            mMarkers.add(marker);
            if (path != null && mThumbCache.get(path) == null) {
                loadThumbnail(marker, cluster, path);
            }
        }
    }

    private void loadThumbnail(final Marker marker, final Cluster cluster, final String path) {
        CustomTarget<Bitmap> target = new CustomTarget<Bitmap>(mFrameSize, mFrameSize) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                mThumbTargets.remove(this);
                if (isDestroyed) {
                    return;
                }
                // A copy, because Glide reuses its bitmap once the request is cleared.
                Bitmap thumb = resource.copy(Bitmap.Config.ARGB_8888, false);
                if (thumb == null) {
                    return;
                }
                mThumbCache.put(path, thumb);
                if (mMarkers.contains(marker)) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(drawIcon(thumb, cluster.getClusterCount())));
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                mThumbTargets.remove(this);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        };
        mThumbTargets.add(target);
        Glide.with(mContext)
                .asBitmap()
                .load(new EliCacheGlideUrl(path))
                .apply(new RequestOptions().centerCrop())
                .into(target);
    }

    private void clearMarkers() {
        for (CustomTarget<Bitmap> target : new ArrayList<>(mThumbTargets)) {
            Glide.with(mContext).clear(target);
        }
        mThumbTargets.clear();
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
    }

    /**
     * A framed square with the thumbnail (grey until it is loaded) and, for more than one item,
     * a round badge with the count on its top-right corner.
     */
    private Bitmap drawIcon(Bitmap thumb, int count) {
        Bitmap bitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        RectF frame = new RectF(0, mBadgeRadius, mFrameSize, mBadgeRadius + mFrameSize);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);
        RectF inner = new RectF(frame.left + mBorder, frame.top + mBorder, frame.right - mBorder, frame.bottom - mBorder);
        if (thumb != null) {
            canvas.drawBitmap(thumb, cropSquare(thumb), inner, paint);
        } else {
            paint.setColor(Color.LTGRAY);
            canvas.drawRect(inner, paint);
        }

        if (count > 1) {
            float cx = mFrameSize;
            float cy = mBadgeRadius;
            paint.setColor(Color.rgb(0xF5, 0x6C, 0x1D));
            canvas.drawCircle(cx, cy, mBadgeRadius, paint);
            paint.setColor(Color.WHITE);
            String text = count > 99 ? "99+" : String.valueOf(count);
            paint.setTextSize(mBadgeRadius * (text.length() > 2 ? 0.8f : 1.1f));
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2, paint);
        }
        return bitmap;
    }

    private static Rect cropSquare(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int side = Math.min(w, h);
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
