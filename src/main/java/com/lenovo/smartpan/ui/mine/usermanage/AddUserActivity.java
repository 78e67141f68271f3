/*
 * Shows an invite QR code for adding a user to the current device. On each resume the code comes
 * either from the intent's "code" extra or from the invite-code server call. In both cases the
 * encoded text is the localized tip, then "lenovo_", then the code, drawn by Create2DCode from a
 * 167 by 167 request whose white border is then cropped. A token timeout on the server call
 * triggers one token refresh and a single retry after 1500 ms. isFirst tracks that one retry for
 * the activity's lifetime.
 */
package com.lenovo.smartpan.ui.mine.usermanage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.serverapi.OneServerInviteGenCodeAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.Hashtable;

/**
 * 添加用户
 */
public class AddUserActivity extends BaseActivity {
    private static final String TAG = AddUserActivity.class.getSimpleName();
    private LoginSession mLoginSession;
    private ImageView mCodeImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_add_user);
        // Captured once. getInviteCode reads the session token from this same object on each call.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs in onResume, the code is redrawn, or fetched again, every time the
        // screen returns to the foreground.
        initCodeView();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        TitleBackLayout layout = $(R.id.layout_title);
        layout.setLeftTextVisible(false);
        layout.setTitle(R.string.title_add_user);
        layout.setOnClickBack(this);
        mCodeImageView = $(R.id.invite_code);
    }

    /**
     * A non-empty "code" extra is drawn directly. An empty or missing extra, or a null intent,
     * fetches a code with getInviteCode.
     */
    private void initCodeView() {
        Intent intent = getIntent();
        if (intent != null) {
            String code = intent.getStringExtra("code");
            if (!EmptyUtils.isEmpty(code)) {
                String content = getString(R.string.txt_invite_code_tips);
                content += "lenovo_" + code;
                Bitmap bitmap = Create2DCode(content, 167, 167);
                mCodeImageView.setImageBitmap(bitmap);
            } else {
                getInviteCode();
            }
        } else {
            getInviteCode();
        }
    }

    /**
     * Starts true and is cleared only when a timeout retry is scheduled. So at most one retry
     * happens per activity instance, and later timeouts go straight to the toast.
     */
    private boolean isFirst = true;

    private void getInviteCode() {
        // The retry calls getSession() again on the same session object, after refreshToken() has
        // been called.
        String token = mLoginSession.getSession();
        if (!isFirst) {
            token = mLoginSession.getSession();
        }
        // The serial number is read through LoginManage, not mLoginSession. The third constructor
        // argument is an empty string.
        String sn = LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn();
        OneServerInviteGenCodeAPI api = new OneServerInviteGenCodeAPI(token, sn, "");
        api.setGenCodeListener(new OneServerInviteGenCodeAPI.OnGenCodeListener() {
            @Override
            public void onStart(String token) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String token, String code) {
                dismissLoading();
                // Same text format as the intent path: a code of ABC yields the tip text followed
                // by lenovo_ABC.
                String content = getString(R.string.txt_invite_code_tips);
                content += "lenovo_" + code;
                Bitmap bitmap = Create2DCode(content, 167, 167);
                mCodeImageView.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure(String token, int errorNo, String errorMsg) {
                String errMsg = HttpErrorNo.getServerMsg(errorNo, errorMsg);
                // The loading indicator stays up through the retry, because dismissLoading runs
                // only on success or on the final failure.
                if (isFirst && errorNo == HttpErrorNo.ERR_TOKEN_TIMEOUT) {
                    TokenManage.getInstance().refreshToken();
                    isFirst = false;
                    // The 1500 ms delay separates the refreshToken call from the retry. Exceptions
                    // thrown by the retried call are only printed.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getInviteCode();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 1500);
                } else {
                    dismissLoading();
                    ToastHelper.showToast(errMsg);
                }

            }
        });
        api.genCode();
    }


    /**
     * 生成二维码
     *
     * @param text：内容
     * @param w:（图片宽度）
     * @param h:（图片高度）
     */
    public static Bitmap Create2DCode(String text, int w, int h) {
        // Any exception, from encoding or from bitmap creation, returns null, and both callers
        // pass that straight to setImageBitmap.
        try {
            QRCodeWriter writer = new QRCodeWriter();
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Level H lets roughly 30% of the symbol be damaged and still decode. MARGIN 1 asks
            // for a one-module border, which deleteWhite then crops away.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // 容错率
            hints.put(EncodeHintType.MARGIN, 1); // 空白区域
            BitMatrix encode = writer.encode(text, BarcodeFormat.QR_CODE, w, h, hints);

            // After cropping, width and height come from the trimmed matrix, not from w and h.
            BitMatrix bitMatrix = deleteWhite(encode);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row by row. With width 160, module (x=3, y=2) lands at
                    // index 2*160+3 = 323. Set bits become opaque black, all others opaque white.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;     //黑色
                    } else {
                        pixels[y * width + x] = 0xffffffff;     //白色
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 删掉多余的白边
     */
    private static BitMatrix deleteWhite(BitMatrix matrix) {
        // getEnclosingRectangle gives the left, top, width and height of the set bits. For an
        // all-white matrix it returns null, which throws here and turns into a null result in
        // Create2DCode.
        int[] rec = matrix.getEnclosingRectangle();
        // Example: a rectangle of {4, 4, 159, 159} gives a 160 by 160 result, and result bit (0,0)
        // is read from source bit (4,4).
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        // Clearing starts every bit white, so only the copied set bits end up dark.
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (matrix.get(i + rec[0], j + rec[1]))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }


}
