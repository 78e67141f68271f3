/*
 * Shows the app version and checks for an app upgrade each time the screen resumes, using the Beta
 * upgrade library and an UpgradePopupView. It also holds code that shows download progress in the
 * version text. At 100 percent it replaces that text with a highlighted prompt that is made
 * clickable.
 */
package com.lenovo.smartpan.ui.mine.appsetting;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.AppVersionUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.popupview.UpgradePopupView;
import com.tencent.bugly.beta.Beta;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUpdateActivity extends BaseActivity {

    private static final String TAG = "AppUpdateActivity";
    private ProgressBar mDownloadProgressBar;
    private TextView upgradeInfoTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        initUpgrade();
    }

    private void initView() {
        TitleBackLayout titleBackLayout = (TitleBackLayout) $(R.id.layout_title);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setBackTitle(R.string.title_back);
        titleBackLayout.setTitle(R.string.title_about);
        TextView appVersionTv = (TextView) $(R.id.app_version);
        appVersionTv.setText(AppVersionUtils.formatAppVersion(AppVersionUtils.getAppVersion()));

        upgradeInfoTv = (TextView) $(R.id.version_info);
        mDownloadProgressBar = (ProgressBar) $(R.id.download_progress, View.INVISIBLE);
    }

    private void initUpgrade() {
        // Runs on every resume; the popup is created only if the library returns upgrade info when
        // it is read right after this call.
        Beta.checkUpgrade(false, true);

        if (Beta.getUpgradeInfo() != null) {
            new UpgradePopupView(this);
        }
    }

    private void updateUI(int progress) {
        // Posts to the UI thread so the method may be called from any thread. Example: progress 42
        // shows the bar at 42 and makes the text non-clickable; 100 or more hides the bar through
        // showNewView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress < 100) {
                    upgradeInfoTv.setText(R.string.txt_download_app);
                    upgradeInfoTv.setClickable(false);
                    mDownloadProgressBar.setVisibility(View.VISIBLE);
                    mDownloadProgressBar.setProgress(progress);
                } else {
                    showNewView();
                }
            }
        });
    }

    private void showNewView() {
        mDownloadProgressBar.setVisibility(View.INVISIBLE);
        String info = getResources().getString(R.string.txt_app_ver_have_new) + ", "
                + getResources().getString(R.string.txt_app_go_upgrade);
        SpannableString sp = new SpannableString(info);
        String match = getResources().getString(R.string.txt_app_go_upgrade);
        // The prompt string is used as a case-insensitive pattern, and every match in the combined
        // text gets the primary colour. Example: with text "Update found, Upgrade" and prompt
        // "upgrade", the span covers characters 14 to 21.
        Pattern pa = Pattern.compile(match, Pattern.CASE_INSENSITIVE);
        Matcher ma = pa.matcher(info);
        int start;
        int end;
        while (ma.find()) {
            start = ma.start();
            end = ma.end();
            ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.primary));
            sp.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        upgradeInfoTv.setText(sp);
        upgradeInfoTv.setClickable(true);
    }
}
