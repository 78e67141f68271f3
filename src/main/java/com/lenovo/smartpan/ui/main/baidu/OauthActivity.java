/*
 * Runs the OAuth authorization-code step in a WebView: it loads the authorize page in mLoadUrl and
 * checks every navigation for the redirect back to this app's own scheme and host. When that
 * redirect carries a code, bind mode returns the code to the caller as the activity result.
 * Non-bind mode chains three server calls instead: getToken trades the code for tokens,
 * updateToServer stores them for the current device, and updateDevice registers this phone and
 * saves the token with the returned device id before opening BaiduFileListActivity. Each step
 * starts only from the previous step's onSuccess, and a failed call ends the chain with a message.
 */
package com.lenovo.smartpan.ui.main.baidu;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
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
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDGetTokenAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBaiduTokenAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.baidutrans.BaiduFileListActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

/**
 * 鉴权页面
 *
 * Baidu OAuth2.0 授权码模式：加载授权页，拦截回调地址中的 code 参数。
 */

public class OauthActivity extends BaseActivity {

    private static final String TAG = "OauthActivity";

    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * Authorization-code request. The redirect_uri scheme and host here must match the two checks
     * in shouldOverrideUrlLoading, or the returned code is never caught and the redirect goes to
     * loadUrl like any other link.
     */
    private String mLoadUrl = "https://openapi.baidu.com/oauth/2.0/authorize"
            + "?response_type=code&client_id=" + "YOUR_BAIDU_CLIENT_ID"
            + "&redirect_uri=" + "lenovosmartpan://baidu_netdisk"
            + "&scope="+ "netdisk"
            + "&confirm_login=1"
            + "&display=mobile";


    private String mTitle = null;
    /**
     * Keeps showLoading from being called again on every progress tick while one page is loading.
     */
    private boolean isShowLoading = false;
    /**
     * Stays true unless the caller passes bind=false, and also when there is no intent. It decides
     * whether a caught code is handed back or exchanged for tokens here.
     */
    private boolean isBind = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Intent intent = getIntent();
        if (intent != null) {
            mTitle = intent.getStringExtra("Title");
            isBind = intent.getBooleanExtra("bind", true);
        }
        if(EmptyUtils.isEmpty(mLoadUrl)){
            finish();
            return;
        }
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView() {
        TitleBackLayout layout = $(R.id.layout_title);
        layout.setOnClickBack(this);
        layout.setLeftTextVisible(false);
        layout.setTitle(mTitle);
        mProgressBar = $(R.id.progressbar); // ProgressBar 对象、

        mWebView = $(R.id.web_view);

        // 加载界面
        mWebView.loadUrl(mLoadUrl);
        // Every navigation comes through here and true is always returned, so ordinary links are
        // loaded into this same WebView by hand rather than left to the system.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //需要先拦截， 拦截url进行内部跳转和处理
                Uri uri = Uri.parse(url);
                if ("baidu_netdisk".equals(uri.getHost())) {
                    //拦截
                    if ("lenovosmartpan".equals(uri.getScheme())) {
                        String code = uri.getQueryParameter("code");
                        if(!EmptyUtils.isEmpty(code)) {

                            // 绑定模式：将 code 返回给调用方；否则直接用 code 换取 token
                            Intent intent = new Intent();
                            intent.putExtra("code", code);
                            if(isBind) {
                                // The caller gets RESULT_OK with the code under the key "code".
                                setResult(RESULT_OK, intent);
                                finish();
                            }else {
                                getToken(code);
                            }


                        }
                    }else {
                        view.loadUrl(url);
                    }
                }else {
                    view.loadUrl(url);
                }

                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // Progress reaches 100 once per finished page. Clearing the flag lets the next
                // page load show the loading dialog again, while the bar itself is hidden here and
                // this code never makes it visible again.
                if (newProgress == 100) {
                    // 网页加载完成
                    isShowLoading = false;
                    dismissLoading();
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    //加载中
                    if (!isShowLoading) {
                        isShowLoading = true;
                        showLoading(R.string.loading, true);
                    }
                }
            }

        });

        // Links the WebView treats as downloads go to the system DownloadManager. Each is saved in
        // the public Downloads folder under a name guessed from the URL, Content-Disposition and
        // MIME type, with a notification when it completes.
        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                String filename= URLUtil.guessFileName(url,contentDisposition,mimetype);
                DownloadManager.Request request= new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }
        });

        WebSettings mWebSet = mWebView.getSettings();
        mWebSet.setJavaScriptEnabled(true);
        mWebSet.setUseWideViewPort(true);
        // 缩放操作
        mWebSet.setSupportZoom(true);
        mWebSet.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        mWebSet.supportMultipleWindows();

        //enable webView to get the file
        mWebSet.setAllowFileAccess(true);
        mWebSet.setNeedInitialFocus(true);

        mWebSet.setBuiltInZoomControls(true);

        //this enables the window.open method is available on the webView
        mWebSet.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSet.setLoadWithOverviewMode(true);
        mWebSet.setLoadsImagesAutomatically(true);
        mWebSet.setDisplayZoomControls(false);

        mWebSet.setDomStorageEnabled(true);

        mWebSet.setAppCacheEnabled(true);

        // setMixedContentMode exists only from API 21, hence the version check; compatibility mode
        // lets a secure page load some insecure subresources.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
            mWebSet.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history and leaves the activity only from the first
        // page. The key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * First step of the non-bind chain. It exchanges the authorization code for tokens, and
     * onSuccess leaves the loading dialog up and goes straight to updateToServer.
     */
    private void getToken(String code) {
        ServerBDGetTokenAPI api = new ServerBDGetTokenAPI(code);
        api.setOnListener(new ServerBDGetTokenAPI.OnGetTokenListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, String accessToken, String refreshToken, int expires_in) {
               updateToServer(accessToken, refreshToken, expires_in);

            }

            @Override
            public void onFailure(String tag, int errorno, String msg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorno, msg));
            }
        });
        api.auth();
    }

    /**
     * Sends the tokens to the server for the logged-in device, identified by its session and
     * serial number. On success it moves on to device registration, passing only the access token.
     */
    private void updateToServer(String accessToken, String refreshToken, int expires_in) {
        ServerBaiduTokenAPI api = new ServerBaiduTokenAPI(mLoginSession.getSession(),mLoginSession.getDeviceInfo().getSn());
        api.setOnTokenListener(new ServerBaiduTokenAPI.OnTokenListener() {
            @Override
            public void onStart(String tag) {

                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                updateDevice(accessToken);
            }

            @Override
            public void onFailure(String tag, int errorno, String msg) {
                dismissLoading();
                // This error code gets a dialog instead of a toast. The dialog's only button
                // closes it and leaves this activity open.
                if (errorno == HttpErrorNo.ERR_ONESERVER_BAIDU_BIND_ACCOUNT) {
                    new LenovoDialog.Builder(OauthActivity.this)
                            .title(R.string.tips)
                            .content(R.string.tip_baidu_account_not_same)
                            .neutral(R.string.baidupan_authorization_again)
                            .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();

                                }
                            })
                            .show();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(errorno, msg));
                }
            }
        });
        api.refresh(accessToken, refreshToken, expires_in);
    }

    /**
     * Last step. It reads the session from LoginManage rather than the inherited mLoginSession,
     * and returns without a message if nobody is logged in.
     */
    private void updateDevice(String token) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }

        // 注册android设备到平安云
        OneOSBaiduRegisterAPI registerAPI = new OneOSBaiduRegisterAPI(session);
        registerAPI.setListener(new OneOSBaiduRegisterAPI.OnRegisterListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, String deviceId) {
                Log.d(TAG, "onSuccess: device id is " + deviceId);
                // Storing token and device id in LoginManage is what SelectBaiduDirActivity later
                // reads through getBaiduInfo. This activity finishes after starting the file list,
                // so back does not return to the authorize page.
                LoginManage.getInstance().setBaiduInfo(new BaiduInfo(token, deviceId));
                Intent intent = new Intent(OauthActivity.this, BaiduFileListActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String tag, int errorno, String msg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorno, msg));
            }
        });
        registerAPI.register(true, token);
    }

}
