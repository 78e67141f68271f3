/*
 * Lets the user view and change one value, a minimum count chosen from 1 to 10 and shown with a
 * picture-unit suffix. On creation the current value is fetched with OneOSSmartGetMinNumberAPI and
 * written into minShownTv. Tapping the number button opens a dialog of the ten choices with the
 * current one highlighted. Picking a choice sends it with OneOSSmartMinShownAPI, and only a
 * successful reply updates the label and the cached minShownNumber, so the next dialog highlights
 * the new value.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogGravity;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartGetMinNumberAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartMinShownAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

/**
 * Smart Setting
 */
public class SmartSettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SmartSettingActivity";
    private TitleBackLayout mTitleBackLayout;
    /**
     * Value picked in the dialog (1 to 10), held so that settingNumber's success callback can
     * display and cache it.
     */
    private int count;
    private TextView minShownTv;
    /**
     * Kept as the server's string and parsed only while the dialog is built; it stays null until
     * the fetch succeeds.
     */
    private String minShownNumber; // 展现最小值
    /**
     * Unit text appended to every number shown, loaded in initViews.
     */
    private String mPicUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_of_smart);
        // The inherited session is set before any request, since both APIs are built from it.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        // The request is issued before initViews runs; its success callback writes to minShownTv,
        // which initViews assigns.
        getMinShownNumber();
        initViews();
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out animation applies to every finish, including the one from the title's back
        // button.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        mPicUnit = getString(R.string.txt_pic_unit);
        initTitleLayout();
        minShownTv=$(R.id.tv_min_shown_number);
        // onClick has a case only for the number button's id; any other id, including the test
        // button's, falls to default and does nothing.
        Button minShownBtn = $(R.id.btn_smart_setting_number, this);
        Button settingTestBtn = $(R.id.btn_smart_setting_test, this);
    }

    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        // 标题
        mTitleBackLayout.setTitle(R.string.title_smart_setting);
        mTitleBackLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRootView = mTitleBackLayout;
        mTitleBackLayout.setContentLayoutVisible(false);
        mTitleBackLayout.setLeftTextVisible(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_smart_setting_number: //设置最小展现数
                showSettingNumberDialog();
                break;
            default:
                break;
        }
    }

    private void showSettingNumberDialog() {
        ArrayList<ListItemGenerator> list = new ArrayList<>();
        // Ten entries, 1 to 10, each labelled with the unit. The entry matching the current
        // minShownNumber gets the orange selector color and the others the main text color. If the
        // value was never fetched, no entry is highlighted.
        for (int i = 1; i <= 10; i++) {
            if (!EmptyUtils.isEmpty(minShownNumber)&&Integer.parseInt(minShownNumber)==i){
                list.add(new ListItemGenerator(i + mPicUnit, R.color.selector_orange_to_white, true));
            }else {
                list.add(new ListItemGenerator(i + mPicUnit, R.color.text_main_color, true));
            }
        }
        new MiDialog.Builder(this)
                .title(R.string.txt_smart_setting_number)
                .titleGravity(DialogGravity.CENTER)
                .itemsCuston(list)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View itemView, int which, CharSequence text) {
                        // `which` is zero-based, so tapping the third entry (which 2) sends 3.
                        count =which+1;
                        settingNumber();
                        dialog.dismiss();
                    }
                })
                .hideButton()
                .show();
    }
    // 获取用户设置的最小展现数
    private void getMinShownNumber() {
        OneOSSmartGetMinNumberAPI api = new OneOSSmartGetMinNumberAPI(mLoginSession);
        api.setOnGetMinNumberListener(new OneOSSmartGetMinNumberAPI.OnGetMinNumberListener() {
            @Override
            public void onStart(String callPath) {

            }

            @Override
            public void onSuccess(String callPath, String minNumber) {
                minShownNumber=minNumber;
                minShownTv.setText(minShownNumber+mPicUnit);
            }

            @Override
            public void onFailure(String callPath, int errorNo, String strMsg) {
                // On failure, minShownNumber keeps its previous value and the label is not
                // changed.
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
            }
        });
        api.get();
    }

    // 设置最小展现数
    private void settingNumber() {
        OneOSSmartMinShownAPI api = new OneOSSmartMinShownAPI(mLoginSession);
        api.setOnMinShownListener(new OneOSSmartMinShownAPI.OnMinShownPersonalListener() {
            @Override
            public void onStart(String callPath) {

            }

            @Override
            public void onSuccess(String callPath) {
                ToastHelper.showToast(R.string.set_avatar_success);
                // The label and cache change only after the device accepts the value, so they
                // match what was stored.
                minShownTv.setText(count+mPicUnit);
                minShownNumber=Integer.toString(count);
            }

            @Override
            public void onFailure(String callPath, int errorNo, String strMsg) {
                // On failure, the earlier label and minShownNumber stay as they were, so a failed
                // choice is not highlighted next time.
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
            }
        });
        api.setting(count);
    }
}
