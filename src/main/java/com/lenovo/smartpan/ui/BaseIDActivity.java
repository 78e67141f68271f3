package com.lenovo.smartpan.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.widget.TipView;

import net.valnerel.cmapi.CMAPI;

/**
 * Parent of BaseActivity: view finders, the loading dialog, the tip popup, the cloud token check
 * and logout.
 */
public class BaseIDActivity extends AppCompatActivity {
    private static final String TAG = "BaseIDActivity";

    /**
     * Lifetime assumed for an access token whose lifetime is unknown (TokenManage uses the same).
     */
    private static final long DEFAULT_TOKEN_LIFETIME = 1000L * 60 * 90;
    /**
     * A token is renewed this long before it runs out (at most a quarter of its lifetime).
     */
    private static final long TOKEN_REFRESH_MARGIN = 1000L * 60 * 5;
    /**
     * After asking TokenManage for a refresh, callers are kept waiting this long at most before a
     * new refresh is asked for.
     */
    private static final long TOKEN_REFRESH_WAIT = 10 * 1000L;
    private static long sRefreshAskedAt = 0;

    /**
     * The view dialogs and popups of a screen are anchored on. Subclasses may set it; otherwise it
     * is the root of the layout given to setContentView.
     */
    protected View mRootView;
    /**
     * Content of the loading dialog. isShown() is true only while the dialog is showing.
     */
    protected View mLoadingView;

    private Dialog mLoadingDialog;
    private TextView mLoadingTxt;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mAutoDismiss = new Runnable() {
        @Override
        public void run() {
            dismissLoading();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLoadingDialog();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mAutoDismiss);
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.setOnDismissListener(null);
            mLoadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initRootView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initRootView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initRootView();
    }

    private void initRootView() {
        if (mRootView == null) {
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            if (content != null && content.getChildCount() > 0) {
                mRootView = content.getChildAt(0);
            }
        }
    }

    // ------------------------------------------------------------------ view finders

    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id) {
        return (T) findViewById(id);
    }

    public <T extends View> T $(int id, View.OnClickListener listener) {
        T view = $(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    public <T extends View> T $(int id, int visibility) {
        T view = $(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
        return view;
    }

    public <T extends View> T $(int id, View.OnClickListener listener, int visibility) {
        T view = $(id, listener);
        if (view != null) {
            view.setVisibility(visibility);
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T $(View parent, int id) {
        if (parent == null) {
            return null;
        }
        return (T) parent.findViewById(id);
    }

    public <T extends View> T $(View parent, int id, View.OnClickListener listener) {
        T view = $(parent, id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    public <T extends View> T $(View parent, int id, int visibility) {
        T view = $(parent, id);
        if (view != null) {
            view.setVisibility(visibility);
        }
        return view;
    }

    // ------------------------------------------------------------------ loading dialog

    /**
     * A dim-less dialog with a spinner and a message, built in code. mLoadingView is its content.
     */
    private void initLoadingDialog() {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) (20 * density + 0.5f);
        layout.setPadding(padding, padding, padding, padding);
        layout.setMinimumWidth((int) (120 * density + 0.5f));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(8 * density);
        layout.setBackground(background);

        ProgressBar progressBar = new ProgressBar(this);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                (int) (40 * density + 0.5f), (int) (40 * density + 0.5f)));

        mLoadingTxt = new TextView(this);
        mLoadingTxt.setTextColor(Color.WHITE);
        mLoadingTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mLoadingTxt.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        txtParams.topMargin = (int) (12 * density + 0.5f);
        layout.addView(mLoadingTxt, txtParams);

        mLoadingDialog = new Dialog(this);
        mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoadingDialog.setContentView(layout);
        Window window = mLoadingDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.2f);
        }
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingView = layout;
    }

    /**
     * Shows the loading dialog; Back does not close it.
     */
    public void showLoading(int msgRes) {
        showLoading(msgRes, false);
    }

    /**
     * Shows the loading dialog with msgRes; cancelable lets Back close it. Replaces the message
     * of a dialog already showing.
     */
    public void showLoading(final int msgRes, final boolean cancelable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(msgRes, cancelable);
                }
            });
            return;
        }
        mHandler.removeCallbacks(mAutoDismiss);
        if (mLoadingDialog == null) {
            initLoadingDialog();
        }
        mLoadingDialog.setOnDismissListener(null);
        showLoadingDialog(msgRes, cancelable);
    }

    /**
     * Shows the loading dialog for seconds, then closes it; listener runs once when it closes
     * (also when closed earlier by dismissLoading).
     */
    public void showLoading(final int msgRes, final int seconds, final DialogInterface.OnDismissListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(msgRes, seconds, listener);
                }
            });
            return;
        }
        mHandler.removeCallbacks(mAutoDismiss);
        if (mLoadingDialog == null) {
            initLoadingDialog();
        }
        mLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mLoadingDialog.setOnDismissListener(null);
                mHandler.removeCallbacks(mAutoDismiss);
                if (listener != null) {
                    listener.onDismiss(dialog);
                }
            }
        });
        showLoadingDialog(msgRes, false);
        mHandler.postDelayed(mAutoDismiss, Math.max(0, seconds) * 1000L);
    }

    private void showLoadingDialog(int msgRes, boolean cancelable) {
        if (msgRes != 0) {
            mLoadingTxt.setText(msgRes);
            mLoadingTxt.setVisibility(View.VISIBLE);
        } else {
            mLoadingTxt.setVisibility(View.GONE);
        }
        mLoadingDialog.setCancelable(cancelable);
        if (!mLoadingDialog.isShowing() && !isFinishing() && !isDestroyed()) {
            try {
                mLoadingDialog.show();
            } catch (RuntimeException e) {
                Log.e(TAG, "showLoading: " + e.getMessage());
            }
        }
    }

    public void dismissLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                }
            });
            return;
        }
        mHandler.removeCallbacks(mAutoDismiss);
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            try {
                mLoadingDialog.dismiss();
            } catch (RuntimeException e) {
                Log.e(TAG, "dismissLoading: " + e.getMessage());
            }
        }
    }

    /**
     * Short tip with a success or failure icon in the middle of the screen.
     */
    public void showTipView(int msgRes, boolean isOk) {
        if (isFinishing()) {
            return;
        }
        View parent = mRootView != null ? mRootView : getWindow().getDecorView();
        TipView.getInstance().show(this, parent, msgRes, isOk);
    }

    // ------------------------------------------------------------------ cloud token

    /**
     * True while the cloud access token is (about to be) out of date. The first such call asks
     * TokenManage for a new token; callers poll every 2 s until this returns false. It returns
     * false without a cloud user, once the token is fresh, and once a refresh has failed (the
     * callers' requests then report the token error themselves).
     */
    public boolean isNeedRefreshToken() {
        OneServerUserInfo userInfo = LoginManage.getInstance().getOneServerUserInfo();
        if (userInfo == null) {
            return false;
        }
        long lifetime = userInfo.getAccessTokenTime();
        if (lifetime <= 0) {
            lifetime = DEFAULT_TOKEN_LIFETIME;
        }
        long margin = Math.min(TOKEN_REFRESH_MARGIN, lifetime / 4);
        long age = System.currentTimeMillis() - userInfo.getLoginAt() * 1000L;
        if (age >= 0 && age < lifetime - margin) {
            return false;
        }
        TokenManage tokenManage = TokenManage.getInstance();
        long now = SystemClock.elapsedRealtime();
        if (sRefreshAskedAt > 0 && now - sRefreshAskedAt < TOKEN_REFRESH_WAIT) {
            return !tokenManage.isNeedLogOut();
        }
        sRefreshAskedAt = now;
        Log.d(TAG, "isNeedRefreshToken: token age " + age + " ms of " + lifetime + " ms, refreshing");
        try {
            tokenManage.refreshToken();
        } catch (RuntimeException e) {
            Log.e(TAG, "isNeedRefreshToken: refresh failed to start", e);
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ logout

    /**
     * Logs the user out of the sign-in account, the device session, the background service and
     * the remote-access network, then opens LoginActivity in a new task.
     */
    public void doLoginOut() {
        try {
            LenovoIDApi.setLogout(this);
        } catch (RuntimeException e) {
            Log.e(TAG, "doLoginOut: sign-in logout failed", e);
        }
        LoginManage.getInstance().logout();
        OneSpaceService service = MyApplication.getService();
        if (service != null) {
            service.notifyUserLogout();
        } else {
            TokenManage.getInstance().stop();
        }
        CMAPI.getInstance().disconnect();
        dismissLoading();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
