/*
 * Shows a web sign-in page and turns the redirect it ends on into either a result for the calling
 * screen or a chain of three requests. The WebView client checks every navigation, and only a
 * matching redirect with a code reaches onCode. In the chained path each request starts the next
 * one from its success callback. Any failure stops the chain with a toast or a dialog and leaves
 * this page open. A loading dialog follows page progress and each request's onStart, and is hidden
 * when a page completes or a request ends.
 */
package com.lenovo.smartpan.ui.main.tianyi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.baidu.BaiduInfo;
import com.lenovo.smartpan.model.oneos.api.baidu.OneOSBaiduRegisterAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBaiduTokenAPI;
import com.lenovo.smartpan.model.serverapi.tianyi.ServerTYGetTokenAPI;
import com.lenovo.smartpan.model.serverapi.tianyi.ServerTYOauthAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

/**
 * Tianyi cloud OAuth page: loads the authorize page (extra "url", else
 * ServerTYOauthAPI.getAuthorizeUrl()) and catches the redirect
 * lenovosmartpan://tianyi_cloud?code=...
 * With extra "bind" true (default) the code goes back to the caller (RESULT_OK, extra "code");
 * with "bind" false this page runs the re-authorization itself: code to tokens
 * (ServerTYGetTokenAPI), tokens to the cloud (ServerBaiduTokenAPI, cloud type 1), then the device
 * (OneOSBaiduRegisterAPI, cloud type 1), and opens TianyiFileListActivity.
 */
public class OauthActivity extends BaseActivity {

    private static final String TAG = "TianyiOauthActivity";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Loaded once at start, and loaded again when the user picks the re-authorize button after an
     * account mismatch.
     */
    private String mLoadUrl;
    private String mTitle = null;
    /**
     * Keeps the loading dialog from being shown again on every progress step below 100. It is
     * reset when a page reaches 100, so the next page load shows the dialog once more.
     */
    private boolean isShowLoading = false;
    /**
     * Decides what onCode does with the code. It stays true when the intent or the extra is
     * missing.
     */
    private boolean isBind = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Intent intent = getIntent();
        if (intent != null) {
            mTitle = intent.getStringExtra("Title");
            mLoadUrl = intent.getStringExtra("url");
            isBind = intent.getBooleanExtra("bind", true);
        }
        // The authorize page is used both when the extra is absent and when it is an empty string.
        if (EmptyUtils.isEmpty(mLoadUrl)) {
            mLoadUrl = ServerTYOauthAPI.getAuthorizeUrl();
        }
        initView();
    }

    private void initView() {
        TitleBackLayout layout = $(R.id.layout_title);
        layout.setOnClickBack(this);
        layout.setLeftTextVisible(false);
        if (mTitle != null) {
            layout.setTitle(mTitle);
        } else {
            layout.setTitle(R.string.item_tool_tianyi);
        }
        mProgressBar = $(R.id.progressbar);
        mWebView = $(R.id.web_view);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (ServerTYOauthAPI.REDIRECT_SCHEME.equals(uri.getScheme())
                        && ServerTYOauthAPI.REDIRECT_HOST.equals(uri.getHost())) {
                    String code = uri.getQueryParameter("code");
                    // A redirect without a code (access refused) keeps the page as it is.
                    if (!EmptyUtils.isEmpty(code)) {
                        onCode(code);
                    }
                    // Returning true without loading keeps the custom-scheme URL out of the
                    // WebView whether or not a code was present.
                    return true;
                }
                // Every other link opens in this same WebView, and returning true marks the
                // navigation as handled here.
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // At 100 the progress bar is hidden, and nothing here shows it again, so later
                // pages show only the loading dialog.
                if (newProgress == 100) {
                    isShowLoading = false;
                    dismissLoading();
                    mProgressBar.setVisibility(View.GONE);
                } else if (!isShowLoading) {
                    isShowLoading = true;
                    showLoading(R.string.loading, true);
                }
            }
        });
        mWebView.loadUrl(mLoadUrl);
    }

    /**
     * In bind mode the page closes at once and the caller handles the code. Otherwise the token
     * chain starts here, and the page stays open until device registration succeeds or a step
     * fails.
     */
    private void onCode(String code) {
        if (isBind) {
            Intent intent = new Intent();
            intent.putExtra("code", code);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            getToken(code);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, so the activity's own back handling runs only when
        // no earlier page remains.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void getToken(String code) {
        ServerTYGetTokenAPI api = new ServerTYGetTokenAPI(code);
        api.setOnListener(new ServerTYGetTokenAPI.OnGetTokenListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, String accessToken, String refreshToken, int expiresIn) {
                updateToServer(accessToken, refreshToken, expiresIn);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
            }
        });
        api.auth();
    }

    /**
     * Sends the new tokens to the server under the current session and the device serial number.
     * Without a session or device info, the chain ends quietly once the loading dialog is hidden.
     */
    private void updateToServer(final String accessToken, String refreshToken, int expiresIn) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null || session.getDeviceInfo() == null) {
            dismissLoading();
            return;
        }
        ServerBaiduTokenAPI api = new ServerBaiduTokenAPI(session.getSession(), session.getDeviceInfo().getSn());
        api.setOnTokenListener(new ServerBaiduTokenAPI.OnTokenListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                // Only the access token is written back into the stored cloud info. When no info
                // is stored, nothing is saved, but device registration still runs.
                BaiduInfo info = LoginManage.getInstance().getBaiduInfo();
                if (info != null) {
                    info.setAccessToken(accessToken);
                    LoginManage.getInstance().setBaiduInfo(info);
                }
                updateDevice(accessToken);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                // For this error the dialog's only button reloads mLoadUrl, so the user can
                // authorize with another account. Any other error only shows a toast.
                if (errorNo == HttpErrorNo.ERR_ONESERVER_TIANYI_BIND_ACCOUNT) {
                    new LenovoDialog.Builder(OauthActivity.this)
                            .title(R.string.tips)
                            .content(R.string.tip_baidu_account_not_same)
                            .neutral(R.string.baidupan_authorization_again)
                            .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    mWebView.loadUrl(mLoadUrl);
                                }
                            })
                            .show();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, errorMsg));
                }
            }
        });
        api.setCloudType(1);
        api.refresh(accessToken, refreshToken, expiresIn);
    }

    /**
     * Registers the access token with the device. With no session it returns without a message,
     * because the caller has already hidden the loading dialog.
     */
    private void updateDevice(String token) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }
        OneOSBaiduRegisterAPI registerAPI = new OneOSBaiduRegisterAPI(session);
        registerAPI.setListener(new OneOSBaiduRegisterAPI.OnRegisterListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, String deviceId) {
                Log.d(TAG, "onSuccess: device id is " + deviceId);
                dismissLoading();
                // On success the file list opens and this page finishes, so going back does not
                // return to the sign-in page.
                Intent intent = new Intent(OauthActivity.this, TianyiFileListActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                // After a failure the page stays on the redirect-handled page; the user can go
                // back in the WebView or leave.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errorMsg));
            }
        });
        registerAPI.setCloudType(1);
        registerAPI.register(true, token);
    }
}
