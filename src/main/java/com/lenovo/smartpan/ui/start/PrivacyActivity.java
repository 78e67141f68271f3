/*
 * Shows the privacy agreement screen: three tabs, each a WebViewFragment loading one document
 * page, and agree/disagree buttons below them. The agree button only moves on once the checkbox is
 * ticked, and only tapping the info layout ticks it. Agreeing saves the isNeedGuide flag as false,
 * opens LoginActivity and closes this screen. Disagreeing only shows a dialog, so the user stays
 * here. On every start the screen also asks for storage read and write permission through Dexter.
 */
package com.lenovo.smartpan.ui.start;

import android.Manifest;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.model.oneos.bean.TabEntityTrans;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.LoginActivity;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 隐私安全协议界面
 */
public class PrivacyActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = PrivacyActivity.class.getSimpleName();

    /**
     * Tab titles as string resources; their order must match the fragments added in initViews,
     * since tab position i is paired with fragment i.
     */
    private final static int[] TAB_ITEM_TITLE = {
            R.string.txt_about_privacy_policy,
            R.string.txt_about_licenses,
            R.string.txt_about_copyright};

    /**
     * Filled once in initViews in tab order; the tab select listener looks fragments up by tab
     * position, so list index and tab index must stay aligned.
     */
    private ArrayList<Fragment> mTabFragments = new ArrayList<>();
    /**
     * Holds the agreement state that the agree button checks; only the info layout listener
     * changes it.
     */
    private CheckBox mCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_privacy);
        initViews();
    }

    @Override
    protected void onStart() {
        // Running the check in onStart rather than onCreate means it repeats whenever the screen
        // becomes visible again, for example after returning from the app settings page.
        super.onStart();
        checkStoragePermission();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_agree:
                // An unticked checkbox makes the agree tap a no-op, whatever state the button
                // shows.
                if (mCheckBox.isChecked()) {
                    gotoScanActivity();
                }
                break;
            case R.id.btn_disagree:
                // The dialog has a single neutral button that just dismisses it and nothing
                // finishes the activity, so disagreeing leaves the user on this screen.
                new LenovoDialog.Builder(this)
                        .setCancelable(true)
                        .title(getString(R.string.tips_warm))
                        .content(getString(R.string.txt_can_use_smart))
                        .neutral(getString(R.string.txt_i_see))
                        .onNeutral(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull LenovoDialog dialog,
                                                @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
        }
    }

    private void initViews() {
        // Builds the title bar, tabs, fragments and checkbox wiring; called once from onCreate, so
        // the fragment list is filled only once.
        TitleBackLayout mTitleLayout = $(R.id.title_layout);
        mTitleLayout.setBackground(R.color.white);
        mTitleLayout.setBackBtnVisible(false);
        mTitleLayout.setTitle(R.string.pre_title_user_privacy);
        mTitleLayout.setShadowRadius(0.0f);

        ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
        // One tab entity per title, in the same order as TAB_ITEM_TITLE.
        for (int item : TAB_ITEM_TITLE) {
            mTabEntities.add(new TabEntityTrans(getString(item)));
        }

        mTabFragments.add(new WebViewFragment("https://cloud.example/doc/privacy.html"));
        mTabFragments.add(new WebViewFragment("https://cloud.example/doc/allowance.html"));
        mTabFragments.add(new WebViewFragment("https://cloud.example/doc/policy.html"));

        CommonTabLayout mTabLayout = $(R.id.tab_layout_privacy);
        // The tab layout receives the fragment list and the container id, and switches the
        // fragment shown in that container when the tab changes.
        mTabLayout.setTabData(mTabEntities, this, R.id.frame_layout_webview, mTabFragments);
        mTabLayout.setCurrentTab(0);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Calls onResume on the chosen fragment and onPause on every other one; with three
                // tabs, selecting tab 1 resumes fragment 1 and pauses fragments 0 and 2.
                mTabFragments.get(position).onResume();
                int loop = mTabFragments.size();
                for (int index = 0; index < mTabFragments.size(); index++) {
                    if (index != position) {
                        mTabFragments.get(index).onPause();
                    }
                }
            }

            // Tapping the current tab again does nothing.
            @Override
            public void onTabReselect(int position) {
            }
        });

        // Registered with this activity as click listener; final so the info layout listener below
        // can update it.
        final Button mAgreeBtn = $(R.id.btn_agree, this);
        Button mDisAgreeBtn = $(R.id.btn_disagree, this);
        mCheckBox = $(R.id.agree_check);
        // Starts unticked and not clickable, so taps go only through the info layout, which keeps
        // the checkbox and the agree button in the same state.
        mCheckBox.setChecked(false);
        mCheckBox.setClickable(false);
        RelativeLayout mInfoLayout = $(R.id.layout_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the old state and gives the button the new state; e.g. unchecked becomes
                // checked and the agree button becomes enabled and selected, and a second tap
                // reverses both.
                boolean isChecked = mCheckBox.isChecked();
                mCheckBox.setChecked(!isChecked);
                mAgreeBtn.setEnabled(!isChecked);
                mAgreeBtn.setSelected(!isChecked);
            }
        });

    }

    private void gotoScanActivity() {
        // Saves the flag before starting LoginActivity, then finish removes this screen from the
        // back stack so Back does not return to it.
        Intent intent = new Intent(this, LoginActivity.class);
        SharedPreferencesHelper.put("isNeedGuide", false);
        startActivity(intent);
        finish();
    }

    protected void checkStoragePermission() {
        // Asks for both storage permissions together; check() prompts only for those not yet
        // granted and then reports to the listener.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // The dialog appears only if at least one permission is denied; its
                        // positive button opens the app's details settings and its negative button
                        // just closes it.
                        if (!report.areAllPermissionsGranted()) {
                            new LenovoDialog.Builder(PrivacyActivity.this)
                                    .title(R.string.permission_denied)
                                    .content(R.string.permission_denied_storage)
                                    .positive(R.string.settings)
                                    .onPositive(new LenovoDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull LenovoDialog dialog,
                                                            @NonNull DialogAction which) {
                                            Utils.gotoAppDetailsSettings(PrivacyActivity.this);
                                            dialog.dismiss();
                                        }
                                    })
                                    .negative(R.string.cancel)
                                    .onNegative(new LenovoDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull LenovoDialog dialog,
                                                            @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system prompt without showing a custom
                        // rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Each instance shows the single page URL it was created with, kept in its arguments so that
     * a fragment the system makes again after a restart shows the same page.
     */
    public static class WebViewFragment extends Fragment {
        /**
         * Set from the arguments each time the view is created.
         */
        private String mLoadUrl;

        /**
         * The platform rebuilds fragments through this no-argument constructor and then restores
         * the saved arguments.
         */
        public WebViewFragment() {
        }

        public WebViewFragment(String url) {
            Bundle args = new Bundle();
            args.putString("url", url);
            setArguments(args);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Assumes the fragment was built with the URL constructor or restored from one, since
            // the arguments are read without a null check.
            mLoadUrl = getArguments().getString("url");
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.fragment_webview, container, false);

            final WebView webView = view.findViewById(R.id.web_view);
            webView.loadUrl(mLoadUrl);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loads every clicked link in this same WebView and returns true, so
                    // navigation stays inside the fragment instead of opening another app.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // default handling cancels the load on certificate errors
                    super.onReceivedSslError(view, handler, error);
                }
            });

            WebSettings webSettings = webView.getSettings();
            // JavaScript is on, the wide viewport with overview mode fits the page to the screen
            // width, the single-column layout reflows text at 120% size, and pinch zoom works with
            // the on-screen zoom buttons hidden.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setSupportZoom(true);
            webSettings.setTextZoom(120);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webSettings.supportMultipleWindows();
            webSettings.setAllowFileAccess(true);
            webSettings.setNeedInitialFocus(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setDisplayZoomControls(false);

            return view;
        }
    }
}
