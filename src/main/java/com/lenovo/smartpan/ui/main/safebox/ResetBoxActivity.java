/*
 * Guards a reset of the safe box behind a fresh account sign-in and a typed confirmation. On
 * create it reads the stored account ID; if none is stored, it fetches the current one and stores
 * it. The middle button logs the account out, opens the account page and sets isRelogin, so the
 * next onResume fetches the ID again and compares it with the stored one. Only a match, or a
 * sign-in when nothing was stored, reveals the cancel and confirm buttons. Confirm opens an input
 * dialog; a matching entry sends a delete request for the box, then cancels box transfers and
 * returns to the main screen.
 */
package com.lenovo.smartpan.ui.main.safebox;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.DialogInputType;
import com.eli.midialog.LenovoDialog;
import com.lenovo.lsf.lenovoid.AccountInfo;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.db.dao.SafeBoxTransferDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.file.OneOSSetBoxAPI;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

public class ResetBoxActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ResetBoxActivity.class.getSimpleName();

    private TextView mDescTv;
    private Button mDoLoginBtn, mCancelBtn, mConfirmBtn;
    /**
     * Set just before the account page opens, so onResume can tell a return from sign-in from
     * other resumes; it is cleared before the check so the check runs once.
     */
    private boolean isRelogin = false;
    /**
     * Carries the delayed return to the main screen; that callback is posted with this activity as
     * its token, which lets onDestroy drop it.
     */
    private Handler mHandler = new Handler();

    /**
     * Account ID known before re-login and compared against the ID fetched after it; an empty
     * value means none was known.
     */
    private String mCurUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_safebox_reset);
        initViews();
        mCurUserId = SharedPreferencesHelper.get("lenovoUid", "");
        if (EmptyUtils.isEmpty(mCurUserId)) {
            getUserID(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRelogin) {
            isRelogin = false;
            getUserID(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(this);
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setTitle(R.string.box_reset);
        titleBackLayout.setOnClickBack(this);

        // The screen starts with only the sign-in button shown; updateViews swaps it for cancel
        // and confirm once the account check passes.
        mDoLoginBtn = $(R.id.btn_dialog_mid, this, View.VISIBLE);
        mCancelBtn = $(R.id.btn_dialog_left, this, View.GONE);
        mConfirmBtn = $(R.id.btn_dialog_right, this, View.GONE);
        mDescTv = $(R.id.tv_desc);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_left:
                finish();
                break;
            case R.id.btn_dialog_mid:
                goToLoginActivity();
                break;
            case R.id.btn_dialog_right:
                showResetDialog();
                break;
        }
    }

    private void goToLoginActivity() {
        isRelogin = true;
        // The logout comes before the account page opens, and isRelogin, already set, makes
        // onResume check the ID afterwards.
        LenovoIDApi.setLogout(this);
        LenovoIDApi.showAccountPage(this, "com.lenovo.smartpan", null);
    }

    private void showResetDialog() {
        new LenovoDialog.Builder(this).title(R.string.sure_reset_safebox).prompt(R.string.tip_safebox_reset_input).promptGravity(DialogGravity.LEFT)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .inputType(DialogInputType.NORMAL)
                .input(getResources().getString(R.string.hint_safebox_reset_input), "", false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(LenovoDialog dialog, CharSequence input) {
                        dialog.dismiss();
                        // The entry must equal the hint string exactly, so case, spaces and
                        // punctuation all count; any other text only shows an error toast and
                        // nothing is reset.
                        if (input.toString().equals(getResources().getString(R.string.hint_safebox_reset_input))) {
                            resetBox();
                        } else {
                            ToastHelper.showToast(R.string.error_input);
                        }

                    }
                }).show();
    }

    @SuppressLint("StaticFieldLeak")
    private void getUserID(final boolean isInitialize) {
        showLoading(R.string.loading);
        new AsyncTask<Void, Void, AccountInfo>() {

            @Override
            protected AccountInfo doInBackground(Void... params) {
                // One service token feeds both lookups; the ID result is returned with the phone
                // number copied over from the account-info result.
                String st = LenovoIDApi.getStData(ResetBoxActivity.this, "com.lenovo.smartpan");
                AccountInfo accountInfo = LenovoIDApi.getUserId(ResetBoxActivity.this, st, "com.lenovo.smartpan");
                AccountInfo accountInfo2 = LenovoIDApi.getAccountInfo(ResetBoxActivity.this, st, "com.lenovo.smartpan");
                accountInfo.setPhoneNumber(accountInfo2.getPhoneNumber());
                return accountInfo;
            }

            @Override
            protected void onPostExecute(AccountInfo accountInfo) {
                dismissLoading();
                String userId = accountInfo.getUserId();
                Log.d(TAG, "User ID:" + userId);
                if (isInitialize) {
                    mCurUserId = userId;
                    SharedPreferencesHelper.put("lenovoUid", userId);
                } else {
                    // Cases by emptiness: both set and equal reveals the reset buttons, both set
                    // but different warns, both empty calls doLoginOut, and stored empty but
                    // fetched set reveals the buttons. Stored set with fetched empty matches no
                    // branch and leaves the screen as it is.
                    if (!EmptyUtils.isEmpty(mCurUserId) && !EmptyUtils.isEmpty(userId)) {
                        if (mCurUserId.equalsIgnoreCase(userId)) {
                            updateViews();
                        } else {
                            showUserErrorDialog();
                        }
                    } else if (EmptyUtils.isEmpty(mCurUserId) && EmptyUtils.isEmpty(userId)) {
                        doLoginOut();
                    } else if (EmptyUtils.isEmpty(mCurUserId) && !EmptyUtils.isEmpty(userId)) {
                        updateViews();
                    }
                }
                // Logged in either mode, so a failed lookup from onCreate still leaves a trace
                // even though the empty ID gets stored.
                if (EmptyUtils.isEmpty(userId)) {
                    String message = accountInfo.getErrorMessage();
                    Log.e(TAG, "User ID Error: " + message);
                }
            }
        }.execute();
    }

    private void updateViews() {
        mDoLoginBtn.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.VISIBLE);
        mConfirmBtn.setVisibility(View.VISIBLE);
        mDescTv.setText(R.string.txt_safebox_reset_desc_two);
    }

    private void showUserErrorDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_safebox_account_not_same)
                .neutral(R.string.know)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // After this logout the middle sign-in button stays the visible action, so
                        // the user has to sign in again to proceed.
                        LenovoIDApi.setLogout(ResetBoxActivity.this);
                    }
                }).show();
    }

    private void resetBox() {
        final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSSetBoxAPI oneOSSetBoxAPI = new OneOSSetBoxAPI(loginSession);
        // Captured before the request so that the delayed cleanup clears transfer records for this
        // user and device.
        final int uid = loginSession.getUserInfo().getUid();
        final String ssid = loginSession.getDeviceInfo().getSn();
        oneOSSetBoxAPI.setOnRequestListener(new OneOSSetBoxAPI.OnRequestListener() {
            @Override
            public void onStart(String url) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String url) {
                // Return to the main screen after a 5 second delay
                mHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        OneSpaceService service = MyApplication.getService();
                        if (null != service) {
                            service.cancelBoxUpload();
                            service.cancelBoxDownload();
                            // Runs only when the service exists; without it, transfers and their
                            // records are left alone and the screen still returns to main.
                            SafeBoxTransferDao.clear(uid, ssid);
                        }
                        Intent mainInent = new Intent(ResetBoxActivity.this, MainActivity.class);
                        // CLEAR_TOP removes the activities stacked above an existing MainActivity
                        // instance, and finish closes this screen in any case.
                        mainInent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainInent);
                        finish();
                    }
                }, ResetBoxActivity.this, SystemClock.uptimeMillis() + 5000);
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errorMsg));
            }
        });
        // The second argument is passed empty; the loading indicator and the outcome are driven by
        // the listener set above.
        oneOSSetBoxAPI.manage("delete", "");
    }
}
