/*
 * Shows the download address both as text and as a 240 by 240 pixel QR code, made with the
 * add-user screen's helper. The share button sends "share text + space + address" as plain text
 * through the system chooser.
 */
package com.lenovo.smartpan.ui.mine.appsetting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.mine.usermanage.AddUserActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;

/**
 * Shares the app's download page: shows its address as a QR code to scan with another phone,
 * and the share button hands the address to another app (ACTION_SEND).
 */
public class ShareAppDownloadActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ShareAppDownloadActivity.class.getSimpleName();
    /** The same page the app settings screen opens in the browser. */
    private static final String APP_DOWNLOAD_URL = "https://app-download.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app_download);
        initViews();
    }

    private void initViews() {
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setLeftTextVisible(false);
        titleLayout.setTitle(R.string.title_share_app_download);
        titleLayout.setOnClickBack(this);

        TextView urlTv = $(R.id.tv_app_download_url);
        urlTv.setText(APP_DOWNLOAD_URL);
        ImageView codeIv = $(R.id.iv_app_download_code);
        // The same constant feeds the text, the QR code and the shared message, so changing it
        // updates all three.
        Bitmap bitmap = AddUserActivity.Create2DCode(APP_DOWNLOAD_URL, 240, 240);
        codeIv.setImageBitmap(bitmap);
        $(R.id.btn_share_app_download, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share_app_download:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The localized lead-in comes first, then a single space, then the address.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_share_app_download) + " " + APP_DOWNLOAD_URL);
                startActivity(Intent.createChooser(intent, getString(R.string.title_share_app_download)));
                break;
            default:
                break;
        }
    }
}
