/*
 * Shows one web page in a WebView. The address comes either from a numeric id in the launching
 * intent or from its "url" extra, and the activity closes at once when neither gives an address.
 * onCreate resolves the address, then initView sets up the title bar, cookies, link handling,
 * progress display, downloads and page settings. For one fixed address, a link carrying a "URL"
 * query parameter, or a page script calling downloadPT, goes through a confirm dialog to
 * addLinkDownload, which creates a remote download task whose progress notifyUIResult reports on
 * the UI thread. The back key and back button step through page history before closing.
 */
package com.lenovo.smartpan.ui.mine;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.api.download.QbtManageTaskAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.download.AriaNewActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = WebViewActivity.class.getSimpleName();

    private ProgressBar mProgressBar;
    private WebView mWebView;
    /**
     * Final address to load: the "url" extra unless a known id in onCreate replaces it.
     */
    private String mLoadUrl = null;
    private String mTitle = null;

    /**
     * Set true while a load is below 100 percent and false when it reaches 100.
     */
    private boolean isShowLoading = false;
    /**
     * Stays -1 when no intent or no "mLoadId" extra is given, so no fixed page is chosen and the
     * "url" extra is used as passed.
     */
    private int mLoadId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // The session is read before the id table because ids 4 and 454 read device info from it.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        Intent intent = getIntent();
        if (intent != null) {
            mLoadId = intent.getIntExtra("mLoadId", -1);
            mTitle = intent.getStringExtra("Title");
            mLoadUrl = intent.getStringExtra("url");
        }
        // Ids 0 to 5 and 7 replace any passed url with a fixed page. Any other id keeps the "url"
        // extra unless it is one of the two special ids below.
        if (mLoadId == 0) {
            mLoadUrl = "https://personalcloud.lenovo.com.cn/doc/privacy.html";
        } else if (mLoadId == 1) {
            mLoadUrl = "https://personalcloud.lenovo.com.cn/doc/allowance.html";
        } else if (mLoadId == 2) {
            mLoadUrl = "https://personalcloud.lenovo.com.cn/doc/policy.html";
        } else if (mLoadId == 3) {
            mLoadUrl = "http://iknow.lenovo.com/app/list/p_207.html";
        } else if (mLoadId == 4) {
            mLoadUrl = "https://personalcloud.lenovo.com.cn/doc/guide.html";
            // A device whose model matches this string, ignoring case, gets a separate guide page
            // instead of the general one.
            if (mLoginSession != null && mLoginSession.getDeviceInfo().getModel().equalsIgnoreCase("L-SSC101")) {
                mLoadUrl = "https://personalcloud.lenovo.com.cn/doc/guide_a1.html";
            }
        } else if (mLoadId == 5) {//帮助与反馈
            mLoadUrl = "https://personalcloud.lenovo.com.cn/help.html";
        } else if (mLoadId == 7) {//玩物
            mLoadUrl = "https://personalcloud.lenovo.com.cn/wanwu/index.html";
        } else if (mLoadId == 454) {
            String mac = mLoginSession.getDeviceInfo().getMac();
            // The device serial and MAC are added as query parameters, so this page depends on a
            // logged-in session.
            mLoadUrl = "https://yc.ionewu.com/wap/?from=LenvNas&sn=" + mLoginSession.getDeviceInfo().getSn() + "&mac=" + mac ;
            Log.d(TAG, "onCreate: mLoadUrl " + mLoadUrl);
            // Resetting to -1 puts this page, and the one below, in the 100 percent branch of the
            // text-zoom rule in initView.
            mLoadId = -1;
        } else if (mLoadId == 465) {
            mLoadUrl = "http://cn21.yf-yang.com";
            mLoadId = -1;
        }
        // Returning here means initView never runs, so mWebView stays null for this instance.
        if (EmptyUtils.isEmpty(mLoadUrl)) {
            finish();
            return;
        }

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
        super.onBackPressed();
    }

    @SuppressLint("JavascriptInterface")
    private void initView() {

        TitleBackLayout titleBarLayout = $(R.id.layout_title);
        titleBarLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBarLayout.setLeftTextVisible(false);
        titleBarLayout.setTitle(mTitle);
        mProgressBar = $(R.id.progressbar);
        mWebView = $(R.id.web_view);
        // Cookie settings are applied before the first loadUrl, so the first request already
        // accepts cookies.
        cookie(mWebView);
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.loadUrl(mLoadUrl);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest mWebResourceRequest) {
                String url = String.valueOf(mWebResourceRequest.getUrl());
                Log.e(TAG, "shouldOverrideUrlLoading: url = " + url);
                // For this one fixed address, a link with a "URL" query parameter becomes a
                // download offer instead of navigation. For example, "...?URL=x" calls
                // downloadPT("x") and returns true to cancel the navigation. Without the
                // parameter, returning false lets the WebView follow the link.
                if ("http://cn21.yf-yang.com".equalsIgnoreCase(mLoadUrl)) {
                    Uri uri = Uri.parse(url);
                    String s = uri.getQueryParameter("URL");
                    if (s != null) {
                        downloadPT(s);
                        return true;
                    }
                    return false;
                }
                if (mTitle.equals(getString(R.string.item_tool_quicken))) {
                    if (url.startsWith("weixin://")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    } else {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Referer", view.getUrl());
                        view.loadUrl(url, extraHeaders);
                        return true;
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    view.loadUrl(url);
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                Log.e(TAG, "shouldOverrideKeyEvent ====");
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e(TAG, "onReceivedSslError ====");
                // Any certificate error cancels the request, so the page is not shown over a
                // connection that failed validation.
                handler.cancel();
                super.onReceivedSslError(view, handler, error);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {



            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs 0 to 100. At 100 the loading overlay is dismissed and the bar
                // is hidden.
                mProgressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    isShowLoading = false;
                    dismissLoading();
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    if (!isShowLoading) {
                        isShowLoading = true;
                    }
                }
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.e(TAG, "onDownloadStart ========");
                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type. The system DownloadManager then saves the file to the public
                // Downloads folder and keeps its notification after completion.
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }
        });
        // The "JSNative" bridge exposes downloadPT to page script only when the fixed address
        // above is loaded.
        if ("http://cn21.yf-yang.com".equalsIgnoreCase(mLoadUrl)) {
            mWebView.addJavascriptInterface(this, "JSNative");
        }
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        // Any positive id except 3 and 7 (for example 1, 2, 4, 5) gets 150 percent text. Ids 0, 3,
        // 7 and -1, including the ids reset to -1 in onCreate, get 100 percent.
        if (mLoadId > 0 && mLoadId != 3 && mLoadId != 7) {
            webSettings.setTextZoom(150);
        } else {
            webSettings.setTextZoom(100);
        }
        // Every load goes to the network and skips the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.supportMultipleWindows();    //多窗口
        webSettings.setAllowFileAccess(false);    //设置不可以访问文件
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setNeedInitialFocus(true);    //当webview调用requestFocus时为webview设置节点
        webSettings.setBuiltInZoomControls(true);    //设置支持缩放
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);    //支持通过JS打开新窗口
        webSettings.setLoadWithOverviewMode(true);    //缩放至屏幕的大小
        webSettings.setLoadsImagesAutomatically(true);    //支持自动加载图片
        webSettings.setDisplayZoomControls(false);// 去掉缩放按钮
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes one step back in page history and consumes the key. On the first page it
        // finishes the activity and returns false.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                finish();
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // With no page history left, the click falls through to onBackPressed.
        if (v.getId() == R.id.ibtn_back) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                this.onBackPressed();
            }
        }
    }

    private void cookie(WebView mWebView) {
        // Before Lollipop, CookieSyncManager has to be created before CookieManager is used. From
        // Lollipop on, this WebView also accepts third-party cookies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getApplication());
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }
    }

    @JavascriptInterface
    public void downloadPT(final String downURL) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(downURL)) {
                    Log.e(TAG, "downURL === " + downURL);
                    // Characters in the allow string stay as they are, so ":/?&=" separators and
                    // existing "%" escapes survive while others are percent-encoded. For example,
                    // "a b" becomes "a%20b".
                    String url = Uri.encode(downURL, "-![.:/,%?&=]");
                    Log.e(TAG, "url === " + url);
                    showAddDialog(url);
                } else {
                    ToastHelper.showToast(R.string.tips_add_bt_to_task_fail_0);
                }
            }
        });
    }

    /**
     * The download task is created only after the user confirms. Cancel just closes the dialog.
     */
    private void showAddDialog(final String url) {
        new LenovoDialog.Builder(WebViewActivity.this)
                .content(R.string.content_add_bt_to_task)
                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
                addLinkDownload(url);
            }
        }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void addLinkDownload(String url) {
        // The task API uses the current session. Its start, success and failure callbacks map to
        // 0, 1 and -1 for notifyUIResult.
        QbtManageTaskAPI api = new QbtManageTaskAPI(mLoginSession);
        api.setOnListener(new QbtManageTaskAPI.OnManageListener() {
            @Override
            public void onStart(String url) {
                notifyUIResult(0);
            }

            @Override
            public void onSuccess(String url) {
                notifyUIResult(1);
            }

            @Override
            public void onFailure(String url, int errorCode, String errorMsg) {
                notifyUIResult(-1);
            }
        });
        // Surrounding whitespace is trimmed from the link before it is sent, together with the
        // "Telecom" argument.
        api.addUrl(url.trim(), "Telecom");
    }

    /**
     * 按照结果更新UI
     */
    private void notifyUIResult(final int result) {
        // The update is posted to the UI thread, so the loading overlay and toasts are touched
        // there whichever thread the listener calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (result) {
                    case 0:
                        showLoading(R.string.loading);
                        break;
                    case 1:
                        dismissLoading();
                        ToastHelper.showToast(R.string.tips_add_bt_to_task_success);
                        // On success the download task screen opens with "showPage" set to 2.
                        Intent intent = new Intent(WebViewActivity.this, AriaNewActivity.class);
                        intent.putExtra("showPage", 2);
                        startActivity(intent);
                        break;
                    case -1:
                        dismissLoading();
                        ToastHelper.showToast(R.string.tips_add_bt_to_task_fail);
                        break;
                }
            }
        });
    }
}
