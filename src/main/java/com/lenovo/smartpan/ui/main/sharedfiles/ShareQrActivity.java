/*
 * Turns a list of NAS files into a shareable link shown as a QR code, with buttons to save the
 * code as an image or copy the link text. The file list comes from the launching intent under
 * "files", and a sticky EventFileMsg can replace it when onCreate registers with EventBus, which
 * happens before initCodeView reads the list. initCodeView builds the display title. getDirPath
 * then asks the NAS to check the paths and turns the reply into ShareFileInfo entries. Last,
 * getInviteCode requests the share and renders the QR code and dates. Both buttons do nothing
 * until that last step fills qrInfo.
 */
package com.lenovo.smartpan.ui.main.sharedfiles;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.eventbus.EventFileMsg;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.serverapi.OneServerShareFileAPI;
import com.lenovo.smartpan.model.serverapi.bean.ShareFileInfo;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareQrActivity extends BaseActivity {

    private static final String TAG = "ShareQrActivity";
    private TextView mNameTv;
    private ImageView mCodeImageView;
    private LinearLayout mSaveLayout;
    private LinearLayout mCopyLayout;
    /**
     * Share text built from the invite link and name; stays null until the share request succeeds,
     * so both button handlers do nothing before then.
     */
    private String qrInfo;
    private ScrollView mScrollLayout;
    private ClipboardManager myClipboard;
    private String title;
    private String shareFileName;
    /**
     * Share lifetime read from the "duration" intent extra, 0 when absent, and passed unchanged to
     * the share request.
     */
    private long duration;
    /**
     * Per-file details parsed from the path-check reply; cleared before each refill so a repeated
     * reply does not duplicate entries.
     */
    private List<ShareFileInfo> mFileShareList = new ArrayList<>();
    private boolean isFirst = true;
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * QR bitmap from the last successful share; saving prefers a screenshot of the scroll layout
     * and uses this only as the fallback image.
     */
    private Bitmap qirBitmap;
    private TextView mTimeTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_qr);

        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
        // Registering here delivers any pending sticky EventFileMsg at once on the main thread, so
        // it can replace the intent's file list before initCodeView reads it.
        EventBus.getDefault().register(this);
        initCodeView();
    }

    /**
     * Sticky subscriber: the latest posted file list overwrites mFileList, including the one read
     * from the intent.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void Event(EventFileMsg eventMsg) {
        mFileList = eventMsg.getOneOSFileList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing every sticky event, not just EventFileMsg, keeps a stale file list from
        // reaching the next instance that registers.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().removeAllStickyEvents();
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 初始化View
     */
    private void initViews() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        // Unchecked cast: the launching screen must put an ArrayList of OneOSFile under the
        // "files" extra.
        mFileList = (ArrayList<OneOSFile>) intent.getSerializableExtra("files");
        TitleBackLayout backLayout = $(R.id.layout_title);
        backLayout.setLeftTextVisible(false);
        backLayout.setTitle(R.string.title_share_file);
        backLayout.setOnClickBack(this);
        mScrollLayout = $(R.id.layout_scrollview);
        mCodeImageView = $(R.id.invite_code);
        mTimeTv = $(R.id.tv_time);
        mNameTv = $(R.id.tv_share_files_name);
        TextView tips = $(R.id.tv_tips);
        tips.setText(R.string.tips_share_file);
        mSaveLayout = $(R.id.layout_save);
        mCopyLayout = $(R.id.layout_copy);
        mSaveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!EmptyUtils.isEmpty(qrInfo)) {
                    // saveImageToGallery returns 2 on success and -1 on failure; only success
                    // shows the confirmation dialog, and a failure stays silent.
                    int result = saveImageToGallery(qirBitmap);
                    if (result == 2) {
                        new LenovoDialog.Builder(ShareQrActivity.this)
                                .title(R.string.title_save_qr_success)
                                .neutral(R.string.confirm)
                                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }

                }
            }
        });
        mCopyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!EmptyUtils.isEmpty(qrInfo)) {
                    // Copies the full share text, link plus name, as plain text. myClipboard is
                    // assigned at the end of initViews, before any click can arrive.
                    ClipData myClip = ClipData.newPlainText("text", qrInfo);
                    myClipboard.setPrimaryClip(myClip);
                    new LenovoDialog.Builder(ShareQrActivity.this)
                            .title(R.string.title_copy_link_success)
                            .neutral(R.string.confirm)
                            .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    }

    /**
     * 初始化二维码相关内容
     */
    private void initCodeView() {
        Intent intent = getIntent();
        if (intent != null) {
            duration = intent.getLongExtra("duration", 0);
            // No files means nothing to share, so the screen closes without any network request.
            if (EmptyUtils.isEmpty(mFileList)) {
                finish();
                return;
            } else if (mFileList.size() == 1) {
                title = mFileList.get(0).getName();
                shareFileName = title;
            } else {
                title = "“" + mFileList.get(0).getName() + "”" +
                        String.format(getString(R.string.fmt_more_file_name), mFileList.size());
                shareFileName = title;
            }
            mNameTv.setText(shareFileName);

            getDirPath();
        }
    }

    private void getDirPath() {
        // Collects each file's path in list order for a single checkPath call; the reply arrives
        // asynchronously through the listener.
        final ArrayList<String> filePaths = new ArrayList<>();
        for (OneOSFile file : mFileList) {
            filePaths.add(file.getPath());
        }
        OneOSFileManageAPI fileManageAPI = new OneOSFileManageAPI(mLoginSession);
        fileManageAPI.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
            @Override
            public void onSuccess(String path, FileManageAction action, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Expects a "data" array whose objects carry id, type, name, size and time. A
                    // missing key throws JSONException, which is only printed, so no share is
                    // requested.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    mFileShareList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        int id = jsonObject1.getInt("id");
                        String type = jsonObject1.getString("type");
                        String name = jsonObject1.getString("name");
                        long size = jsonObject1.getLong("size");
                        long step = jsonObject1.getLong("time");
                        ShareFileInfo shareFileInfo = new ShareFileInfo(id, type, name, size, step);
                        mFileShareList.add(shareFileInfo);

                    }
                    // The share request is chained here because it needs the freshly filled
                    // mFileShareList.
                    getInviteCode();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String path, FileManageAction action, int code, String msg) {

            }

            @Override
            public void onStart(String path, FileManageAction action) {

            }
        });
        fileManageAPI.checkPath(true, filePaths);
    }

    /**
     * 获取分享链接和二维码
     */
    private void getInviteCode() {
        String authCode = mLoginSession.getSession();
        if (!isFirst) {
            authCode = mLoginSession.getSession();
        }
        // The device serial from the current login session is passed as the second constructor
        // argument.
        String wifiMac = LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn();

        OneServerShareFileAPI oneServerAPI = new OneServerShareFileAPI(authCode, wifiMac, duration, mFileShareList, title);
        oneServerAPI.setOnShareListener(new OneServerShareFileAPI.OnShareListener() {
            @Override
            public void onSuccess(String path, String inviteCode, String name, String url, long start, long end) {
                // The share text combines the link built from the invite code with the returned
                // name through a localized format; it is both the QR content and the copied text.
                qrInfo = String.format(getString(R.string.format_share_content),
                        "https://nas-share.example/s/#/" + inviteCode, name);
                // Requested at 167 by 167, but Create2DCode trims the quiet zone, so the bitmap
                // can come out smaller; it is null if encoding fails.
                qirBitmap = Create2DCode(qrInfo, 167, 167);
                mCodeImageView.setImageBitmap(qirBitmap);
                // start and end arrive in seconds and are multiplied by 1000 before formatting;
                // only the yyyy-MM-dd day part is shown.
                String startTime = FileUtils.formatTime(start * 1000, "yyyy-MM-dd");
                String endTime = FileUtils.formatTime(end * 1000, "yyyy-MM-dd");
                mTimeTv.setText(String.format(getString(R.string.format_exp_time), startTime, endTime));

            }

            @Override
            public void onFailure(String path, int errCode, String msg) {

            }

            @Override
            public void onStart(String path) {

            }
        });
        oneServerAPI.share();
    }

    /**
     * 生成二维码Bitmap
     *
     * @param content   待生成二维码的字符串
     * @param widthPix  图片宽度
     * @param heightPix 图片高度
     */
    public static Bitmap Create2DCode(String content, int widthPix, int heightPix) {
        // Hints: UTF-8 so non-ASCII names encode, error correction level H (about 30% of codewords
        // recoverable), and a one-module margin.
        try {
            Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
            hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hst.put(EncodeHintType.MARGIN, 1);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hst);
            // After trimming, the bitmap takes the trimmed matrix size, not the requested one.
            matrix = deleteWhite(matrix);
            widthPix = matrix.getWidth();
            heightPix = matrix.getHeight();
            int[] pixels = new int[widthPix * heightPix];
            // Row-major fill: cell (x=j, y=i) goes to index i*width+j, with set cells opaque black
            // and the rest opaque white; for width 30, cell (2,1) lands at index 32.
            for (int i = 0; i < heightPix; i++) {
                for (int j = 0; j < widthPix; j++) {
                    if (matrix.get(j, i)) {
                        pixels[i * widthPix + j] = 0xff000000;
                    } else {
                        pixels[i * widthPix + j] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 去白边
     */
    private static BitMatrix deleteWhite(BitMatrix matrix) {
        // getEnclosingRectangle gives left, top, width and height of the set cells. The new matrix
        // is one cell larger than that in each direction: a rectangle at (4,4) of width 29 gives a
        // 30 by 30 result, copied from source columns and rows 4 through 33.
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (matrix.get(i + rec[0], j + rec[1])) {
                    resMatrix.set(i, j);
                }
            }
        }
        return resMatrix;
    }

    /**
     * 保存图片
     *
     * @return 2 on success, -1 on failure
     */
    public int saveImageToGallery(Bitmap bmp) {
        // A screenshot of the whole scroll layout, with name, code and dates, is preferred; the
        // passed QR bitmap is used only if viewShot returns null.
        Bitmap bitmap = viewShot(mScrollLayout);
        if (bitmap != null) {
            bmp = bitmap;
        }
        String storePath = Constants.DOWNLOAD_SHARE_PATH;
        // 保存的文件名
        long createTime = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(createTime);
        // The file name is the current local time as yyyy-MM-dd HH:mm:ss plus .jpg, so two saves
        // in the same second share a name and the later one overwrites the earlier.
        String name = simpleDateFormat.format(date) + ".jpg";
        File appDir = new File(storePath);
        if (!appDir.exists()) {
            // If the share directory cannot be created, the image goes to the session's download
            // path instead.
            if (!appDir.mkdirs()) {
                storePath = mLoginSession.getDownloadPath();
            }
        }

        File file = new File(storePath, name);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // JPEG at quality 100; the media-scanner broadcast afterwards lets the gallery pick up
            // the new file.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            // 最后通知图库更新
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            sendBroadcast(intent);
            return 2;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            // The stream is closed on every path, including after returning 2 or -1.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Bitmap viewShot(@NonNull View view) {
        if (view == null) {
            Log.e(TAG, "view is null");
            return null;
        }
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        // Uses the view's measured size, which is only meaningful after layout. The background is
        // set white first because JPEG keeps no alpha channel.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cas = new Canvas(bitmap);
        view.setBackgroundColor(getResources().getColor(R.color.white));
        // Re-applying the current bounds before drawing keeps the capture at the view's present
        // position and size.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(cas);
        return bitmap;
    }

}
