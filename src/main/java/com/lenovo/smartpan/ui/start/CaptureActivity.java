package com.lenovo.smartpan.ui.start;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * The QR scan screen that BaseActivity.gotoQrActivity (request 666) and AppListActivity start for a
 * result. It shows the back camera's preview and decodes its frames (NV21) with zxing until one
 * holds a QR code; the code's text then becomes the result. Without the camera permission (asked
 * here) or a back camera it closes with RESULT_CANCELED.
 * <p>
 * The text is read as follows, and the result (RESULT_OK) carries the extras BaseActivity reads:
 * <ul>
 * <li>contains "lenovo_" (the invite code a member screen shows, tips text + "lenovo_" + code):
 * join, "isBindDevice"=false, "inviteCode"=text after the last "lenovo_";</li>
 * <li>a JSON object or a url/query with "code": login authorization, "code";</li>
 * <li>a JSON object or a url/query with "inviteCode": join as above;</li>
 * <li>a JSON object or a url/query with "sn": bind, "isBindDevice"=true, "sn";</li>
 * <li>any other text is a device serial number: bind with "sn"=text.</li>
 * </ul>
 * Back cancels (RESULT_CANCELED). The intent extra "title" is shown in the title bar.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    private static final String INVITE_PREFIX = "lenovo_";
    private static final int REQUEST_CAMERA = 1;
    /** Where the camera has no continuous focus, it focuses again this often. */
    private static final long AUTO_FOCUS_INTERVAL = 2000;

    private Camera mCamera;
    private int mPreviewWidth, mPreviewHeight;
    private SurfaceHolder mHolder;
    private boolean mAskedPermission = false;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** A frame is being decoded; the frames that come meanwhile are dropped. */
    private volatile boolean mDecoding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setOnClickBack(this);
        titleLayout.setTitle(getIntent().getStringExtra("title"));
        SurfaceView preview = $(R.id.surface_preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDecodeThread = new HandlerThread("qr-decode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (!mAskedPermission) {
            // The answer comes in onRequestPermissionsResult; once granted, the next onResume
            // opens the camera.
            mAskedPermission = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            ToastHelper.showToast(R.string.permission_denied);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
        mDecodeThread.quitSafely();
        mDecoding = false;
    }

    /**
     * Opens the back camera and starts its preview, each frame coming to onPreviewFrame. The
     * preview shows once the surface exists (surfaceCreated).
     */
    private void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
            }
        }
        try {
            mCamera = id < 0 ? null : Camera.open(id);
        } catch (RuntimeException e) {
            // in use by another app, or disabled
            Log.e(TAG, "openCamera: " + e);
            mCamera = null;
        }
        if (mCamera == null) {
            ToastHelper.showToast(R.string.tip_camera_unavailable);
            finish();
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        boolean autoFocus = false;
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            autoFocus = true;
        }
        mCamera.setParameters(parameters);
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        mCamera.setDisplayOrientation(displayOrientation(info));
        if (mHolder != null) {
            setPreviewDisplay(mHolder);
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        if (autoFocus) {
            focus();
        }
    }

    private void closeCamera() {
        mMainHandler.removeCallbacksAndMessages(null);
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The rotation that shows the back camera's picture upright on the screen as it is turned now.
     */
    private int displayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void focus() {
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCamera != null) {
                            focus();
                        }
                    }
                }, AUTO_FOCUS_INTERVAL);
            }
        });
    }

    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "setPreviewDisplay: " + e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mCamera != null) {
            setPreviewDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    /**
     * A preview frame: decoded on the decode thread unless one is being decoded already.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (data == null || mDecoding || isFinishing()) {
            return;
        }
        mDecoding = true;
        final int width = mPreviewWidth, height = mPreviewHeight;
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDecoding = false;
                        if (text != null && !isFinishing()) {
                            deliver(text);
                        }
                    }
                });
            }
        });
    }

    /**
     * The text of the QR code in an NV21 frame (its first width x height bytes are the
     * luminance), or null when the frame holds none that can be read.
     */
    static String decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        }
    }

    /**
     * Turns the scanned text into the result and finishes; an empty text is passed over.
     */
    private void deliver(String text) {
        Intent result = parse(text);
        if (result == null) {
            return;
        }
        setResult(RESULT_OK, result);
        finish();
    }

    static Intent parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        String text = raw.trim();
        Intent result = new Intent();
        int invite = text.lastIndexOf(INVITE_PREFIX);
        if (invite >= 0 && invite + INVITE_PREFIX.length() < text.length()) {
            result.putExtra("isBindDevice", false);
            result.putExtra("inviteCode", text.substring(invite + INVITE_PREFIX.length()).trim());
            return result;
        }
        String code = getValue(text, "code");
        if (!TextUtils.isEmpty(code)) {
            result.putExtra("code", code);
            return result;
        }
        String inviteCode = getValue(text, "inviteCode");
        if (!TextUtils.isEmpty(inviteCode)) {
            result.putExtra("isBindDevice", false);
            result.putExtra("inviteCode", inviteCode);
            return result;
        }
        String sn = getValue(text, "sn");
        result.putExtra("isBindDevice", true);
        result.putExtra("sn", TextUtils.isEmpty(sn) ? text : sn);
        return result;
    }

    /**
     * Value of key in a JSON object text or in a url / query string ("a=1&b=2"), else null.
     */
    private static String getValue(String text, String key) {
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                return json.has(key) ? json.optString(key) : null;
            } catch (JSONException e) {
                return null;
            }
        }
        if (!text.contains("=")) {
            return null;
        }
        String query = text;
        if (text.contains("://")) {
            query = Uri.parse(text).getEncodedQuery();
            if (query == null) {
                return null;
            }
        } else if (text.contains("?")) {
            query = text.substring(text.indexOf('?') + 1);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return Uri.decode(pair.substring(eq + 1));
            }
        }
        return null;
    }
}
