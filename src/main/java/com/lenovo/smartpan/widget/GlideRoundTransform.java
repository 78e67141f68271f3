/*
 * Glide bitmap transformation that first centre-crops to the requested output size and then rounds
 * the corners. Glide's memory and disk caches tell transformed images apart through equals,
 * hashCode and updateDiskCacheKey, and all three are built from the pixel radius alone.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide transformation that crops an image to fill the target and rounds its corners with a
 * radius given in dp (e.g. avatars: 18 dp in the cloud file lists, 40 dp in the settings).
 */
public class GlideRoundTransform extends BitmapTransformation {
    private static final String ID = "com.lenovo.smartpan.widget.GlideRoundTransform";
    private static final byte[] ID_BYTES = ID.getBytes(StandardCharsets.UTF_8);

    private final int radiusPx;

    public GlideRoundTransform(Context context, int radiusDp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to px, rounded to the nearest pixel: 18 dp at density 3.0 gives 54 + 0.5,
        // which truncates to 54. Math.max keeps the radius at least 1 px even for 0 dp.
        this.radiusPx = Math.max(1, (int) (radiusDp * density + 0.5f));
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Cropping comes first so the corners are rounded on the final output size; rounding
        // before a crop would cut the rounded corners off.
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        return TransformationUtils.roundedCorners(pool, cropped, radiusPx);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideRoundTransform && ((GlideRoundTransform) o).radiusPx == radiusPx;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + radiusPx;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The radius follows the ID as four big-endian bytes, so the disk-cache key changes with
        // the radius and bitmaps with different radii never share a cache entry.
        messageDigest.update(ByteBuffer.allocate(4).putInt(radiusPx).array());
    }
}
