/*
 * Finds nearby devices on the local network, asks the server which of them are still unbound, and
 * lets the user bind one of them to the logged-in account. A scan runs on resume and on the rescan
 * button; discovered devices collect in mDeviceList. When the scan ends, their serials go to the
 * check-bind API, and only unbound devices stay in the list. A successful bind or join sets
 * isAutoLoginMnet and disconnects the CMAPI client. The network listener then sees the
 * disconnected status and logs in again with the stored credentials. The connected status that
 * follows opens DeviceListActivity and closes this screen.
 */
package com.lenovo.smartpan.ui.start;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.DeviceInfo;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.adapter.DeviceListAdapter;
import com.lenovo.smartpan.model.oneos.bean.DeviceBindInfo;
import com.lenovo.smartpan.model.scan.OnScanDeviceListener;
import com.lenovo.smartpan.model.scan.ScanDeviceManager;
import com.lenovo.smartpan.model.serverapi.OneServerBindAPI;
import com.lenovo.smartpan.model.serverapi.OneServerCheckBindAPI;
import com.lenovo.smartpan.model.serverapi.OneServerCodeJoinAPI;
import com.lenovo.smartpan.receiver.NetworkStateManager;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.LoginActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.ShaderView;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.protocal.ResultListener;

/**
 * mDeviceList is the one list shared by the scan callbacks, the server check and the adapter, so
 * every change to it is followed by notifyDataSetChanged or a visibility switch before the UI
 * reflects it.
 */
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BindDeviceActivity";
    /**
     * Registered in onResume and removed in onPause, so these callbacks only fire while the screen
     * is in the foreground.
     */
    private NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onChanged(boolean connect, boolean isChangeNet) {
            if (!connect) {
                ToastHelper.showToast(R.string.network_not_available);
            }
        }

        @Override
        public void onStatusConnection(int status, int subStatus) {
            // Credentials are read before the flag is checked and stay null while no user info
            // is stored.
            OneServerUserInfo userInfo = LoginManage.getInstance().getOneServerUserInfo();
            String mnetName = userInfo == null ? null : userInfo.getMnetUsername();
            String mnetPwd = userInfo == null ? null : userInfo.getMnetmm();
            // 2: disconnected, 1: connected
            if (status == 2) {
                // isAutoLoginMnet becomes true only in the bind or join success callbacks, which
                // call disconnect; the disconnected status that follows is what triggers this
                // re-login, while ordinary disconnects during scanning are ignored.
                if (isAutoLoginMnet) {
                    CMAPI.getInstance().login(mnetName, mnetPwd, resultListener);
                }
            } else if (status == 1) {
                // Reached after the re-login above succeeds; finishing here also runs onPause,
                // which unregisters this listener.
                if (isAutoLoginMnet) {
                    ToastHelper.showToast(getString(R.string.pre_bind_success));
                    Intent intent = new Intent(BindDeviceActivity.this, DeviceListActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };
    private TitleBackLayout mTitleBackLayout;
    private TextView mRescanTv;
    private RecyclerView mRecyclerView;
    private ShaderView mShaderView;
    private ScrollView mShaderLayout;
    private BGABanner mEmptyLayout;
    private ObjectAnimator degrees;
    private DeviceListAdapter mAdapter;
    private ArrayList<DeviceInfo> mDeviceList = new ArrayList<>();
    /**
     * Set from the tapped row in the item-click handler and read again by showBindDialog and its
     * confirm callback, so it holds the last device the user tapped.
     */
    private String sn;
    private boolean isAutoLoginMnet = false;
    /**
     * Set only by a successful result for request code 666 and never cleared, so once true,
     * onResume stops restarting the scan for the rest of this activity's life.
     */
    private boolean isBindDevice = false;
    private String inviteCode;
    /**
     * Receives CMAPI login errors from the re-login. Codes 0 and 1 leave the loading dialog up.
     * Codes 5 and 6 and any other code dismiss it and show a message, with unknown codes shown as
     * their raw number.
     */
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onError(int errorCode) {
            switch (errorCode) {
                case 0:
                case 1:
                    break;
                case 6:
                    dismissLoading();
                    ToastHelper.showToast(getString(R.string.tip_password_error));
                    break;
                case 5:
                    dismissLoading();
                    ToastHelper.showToast(getString(R.string.tip_user_no_exist));
                    break;
                default:
                    dismissLoading();
                    ToastHelper.showToast("error code: " + String.valueOf(errorCode));
                    break;
            }
            Log.d(TAG, "resultListener onError: " + errorCode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is cleared before starting so that devices from a previous scan are not merged
        // with the new results.
        if (!isBindDevice) {
            //扫描设备
            mDeviceList.clear();
            mScanManager.start();
        }
        NetworkStateManager stateManager = NetworkStateManager.getInstance();
        stateManager.addNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the scan and emptying the list here means that after returning to the screen,
        // the user sees only results from a fresh scan, not stale entries.
        mScanManager.stop();
        mDeviceList.clear();
        mAdapter.notifyDataSetChanged();
        stopAnimator();
        NetworkStateManager stateManager = NetworkStateManager.getInstance();
        stateManager.removeNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_qr_bind:
                gotoQrActivity();
                break;
            case R.id.tv_title_right:
                // Rescan stays unclickable until onScanOver re-enables it, which prevents
                // overlapping scans; the running scan is stopped before the new one starts.
                mRescanTv.setClickable(false);
                mScanManager.stop();
                mDeviceList.clear();
                mEmptyLayout.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                mScanManager.start();
                break;
        }
    }

    private void initViews() {
        mTitleBackLayout = $(R.id.title_layout);
        mTitleBackLayout.setTitle(R.string.pre_bind_device);
        mTitleBackLayout.setRightTxt(R.string.pre_restart_scan);
        mTitleBackLayout.setRightTxtColor(R.color.main_color);
        mTitleBackLayout.setBackground(R.color.white);
        mTitleBackLayout.setOnClickBack(this);
        mTitleBackLayout.setShadowRadius(0.0f);
        mTitleBackLayout.addRightTxtClickListener(this);

        ImageView iv_pre_scan_empty = $(R.id.iv_scan_empty);
        iv_pre_scan_empty.setImageResource(R.drawable.scan_empty);

        Button btnQRBind = $(R.id.btn_qr_bind, BindDeviceActivity.this);
        mShaderView = $(R.id.shader_view, BindDeviceActivity.this);
        mShaderLayout = $(R.id.layout_scan_view);
        mRescanTv = $(R.id.tv_title_right);

        mRecyclerView = $(R.id.recycler_view, View.GONE);
        // A span count of 1 lays the devices out as a single column.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        mAdapter = new DeviceListAdapter(this, R.layout.item_device_gridlist, mDeviceList);
        mAdapter.setAddView(true);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.btn_bind_device:
                        // Only the serial is stored in a field, and the confirm callback reads it
                        // later; the device name is passed straight through showBindDialog to
                        // doBind.
                        sn = mDeviceList.get(position).getSn();
                        String name = mDeviceList.get(position).getName();
                        showBindDialog(name);
                        break;
                }
            }
        });

        TextView preScanDesc = $(R.id.pre_scan_desc);
        String preText = this.getResources().getString(R.string.txt_pre_scan_desc3_a1);
        // The two-argument Html.fromHtml exists only from API 24 (N), so older devices use the
        // one-argument form.
        preScanDesc.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(preText, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(preText));
    }

    private void initData() {
        // The banner holds a single page and serves as the empty state shown when a scan or server
        // check leaves no device to bind.
        mEmptyLayout = $(R.id.banner);
        List<View> advertises = new ArrayList<>();

        View infoView = View.inflate(this, R.layout.layout_bind_empty, null);
        TextView emptyTextTwo = $(infoView, R.id.empty_text_two);
        String emptyOne = this.getResources().getString(R.string.scan_empty_tip_two_a1);
        emptyTextTwo.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(emptyOne, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(emptyOne));
        ImageView iv_empty_t1 = $(infoView, R.id.iv_scan_empty);
        Glide.with(this).load(R.drawable.icon_bind_empty_t1_a1).centerInside().into(iv_empty_t1);
        advertises.add(infoView);
        mEmptyLayout.setData(advertises);
    }

    private void startAnimator() {
        mShaderLayout.setVisibility(View.VISIBLE);
        mEmptyLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        // ObjectAnimator drives ShaderView's degrees property through its setter, sweeping from
        // -90 to 270, one full 360-degree turn every 8000 ms, repeated until cancelled.
        degrees = ObjectAnimator.ofInt(mShaderView, "degrees", -90, 270);
        degrees.setInterpolator(new LinearInterpolator());
        degrees.setDuration(8000);
        degrees.setRepeatCount(ValueAnimator.INFINITE);
        degrees.start();
    }

    private void stopAnimator() {
        // degrees is null until the first onScanStart, and onPause can call this before any scan
        // has begun.
        if (degrees != null) {
            degrees.cancel();
        }
        mShaderLayout.setVisibility(View.GONE);
    }

    /**
     * Takes the scanned serial strings. Without a stored user there is no access token, so the
     * user is sent to login and this screen closes.
     */
    private void getDeviceInfo(ArrayList list) {
        final OneServerUserInfo userInfo = LoginManage.getInstance().getOneServerUserInfo();
        if (userInfo == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        String deviceToken = userInfo.getAccessToken();

        OneServerCheckBindAPI api = new OneServerCheckBindAPI(deviceToken, list);
        api.setOnListDeviceListener(new OneServerCheckBindAPI.OnListDeviceListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url, ArrayList<DeviceBindInfo> infoList) {
                // Rebuilds mDeviceList from a copy, keeping only scanned devices whose serial
                // matches a server entry case-insensitively and that the server reports as
                // unbound, and copying the model and product. For example, if LSB1 and Z12M2 were
                // scanned and the server says LSB1 is unbound and Z12M2 is bound, only LSB1
                // remains. An empty or null reply leaves the scanned list as it was.
                if (!EmptyUtils.isEmpty(infoList)) {
                    ArrayList<DeviceInfo> deviceInfoList = new ArrayList<>();
                    deviceInfoList.addAll(mDeviceList);
                    mDeviceList.clear();
                    for (DeviceInfo deviceInfo : deviceInfoList) {
                        String dSn = deviceInfo.getSn();
                        for (DeviceBindInfo dbInfo : infoList) {
                            if (dbInfo.getSn().equalsIgnoreCase(dSn)) {
                                if (!dbInfo.isBind()) {
                                    deviceInfo.setModel(dbInfo.getModel());
                                    deviceInfo.setProduct(dbInfo.getProduct());
                                    deviceInfo.setBind(dbInfo.isBind());
                                    mDeviceList.add(deviceInfo);
                                }
                            }
                        }
                    }
                }
                // A non-empty list swaps the banner for the list and adds a title shadow; an empty
                // one restores the banner with no shadow.
                if (!EmptyUtils.isEmpty(mDeviceList)) {
                    mEmptyLayout.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mTitleBackLayout.setShadowRadius(10.0f);
                } else {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                    mTitleBackLayout.setShadowRadius(0.0f);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String url, int code, String msg) {
                // On failure the banner is shown and the server's message is toasted. mDeviceList
                // is left as it was and the adapter is not refreshed.
                mEmptyLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                mTitleBackLayout.setShadowRadius(0.0f);
                ToastHelper.showToast(HttpErrorNo.getServerMsg(code, msg));
            }
        });
        api.list();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan view is made visible for any returning result, whatever its code; only request
        // 666 with RESULT_OK marks the device as bound.
        mShaderLayout.setVisibility(View.VISIBLE);
        mEmptyLayout.setVisibility(View.GONE);
        if (requestCode == 666 && resultCode == RESULT_OK) {
            isBindDevice = true;
        }
    }

    /**
     * Built during construction, but its callbacks touch views. This holds up because scans start
     * only from onResume and the rescan click, both after initViews and initData.
     */
    private ScanDeviceManager mScanManager = new ScanDeviceManager(this, new OnScanDeviceListener() {
        @Override
        public void onScanStart() {
            //开始扫描
            startAnimator();
            mDeviceList.clear();
        }

        @Override
        public void onScanning(String deviceBssid, String deviceIp, String deviceSn) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setLanIp(deviceIp);
            deviceInfo.setSn(deviceSn);
            deviceInfo.setMac(deviceBssid);

            // Only serials starting with LSB or Z12M are kept. contains relies on
            // DeviceInfo.equals, so repeated reports are dropped only as far as that method treats
            // them as equal.
            boolean isSpecialSn = deviceSn.startsWith("LSB") || deviceSn.startsWith("Z12M");
            if (!mDeviceList.contains(deviceInfo) && (isSpecialSn)) {
                mDeviceList.add(deviceInfo);
            }
        }

        @Override
        public void onScanOver(ArrayList deviceList, boolean isCancel, boolean isRepeat) {
            //扫描停止
            stopAnimator();
            if (EmptyUtils.isEmpty(mDeviceList)) {
                mEmptyLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            } else {
                ArrayList<String> snList = new ArrayList<>();
                for (DeviceInfo deviceInfo : mDeviceList) {
                    snList.add(deviceInfo.getSn());
                }
                getDeviceInfo(snList);
            }
            // Runs for both the empty and the non-empty outcome, so rescan becomes clickable again
            // as soon as the scan ends, even before the server check replies.
            mRescanTv.setClickable(true);
        }
    });

    private void showBindDialog(final String name) {
        // Refuses only when no serial is selected and an invite code is present; in every other
        // case the confirmation dialog is shown.
        if (EmptyUtils.isEmpty(sn) && !EmptyUtils.isEmpty(inviteCode)) {
            ToastHelper.showToast(R.string.tip_device_bind_other);
            return;
        }
        new LenovoDialog.Builder(this)
                .title(getString(R.string.sure_bind_device))
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Passes the field sn as it stands when the user confirms.
                        doBind(sn, name);
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showJoinDialog() {
        // Without an invite code, the toast is shown and no dialog appears.
        if (EmptyUtils.isEmpty(inviteCode)) {
            ToastHelper.showToast("邀请码无效");
            return;
        }
        new LenovoDialog.Builder(this)
                .title("确认加入数据守护者")
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        doJoin();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The invite code is checked again here as well as in showJoinDialog.
     */
    private void doJoin() {
        if (EmptyUtils.isEmpty(inviteCode)) {
            ToastHelper.showToast("邀请码无效");
            return;
        }
        String userToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        OneServerCodeJoinAPI joinAPI = new OneServerCodeJoinAPI(userToken, inviteCode);
        joinAPI.setJoinListener(new OneServerCodeJoinAPI.OnJoinListener() {

            @Override
            public void onStart(String url) {
                showLoading(R.string.pre_loading_bind);
            }

            @Override
            public void onSuccess(String url) {
                //绑定完成
                isAutoLoginMnet = true;
                ToastHelper.showToast(getString(R.string.pre_bind_success));
                //断开mnet
                CMAPI.getInstance().disconnect();
            }

            @Override
            public void onFailure(String url, int errorCode, String errorMsg) {
                String msg = HttpErrorNo.getServerMsg(errorCode, errorMsg);
                dismissLoading();
                ToastHelper.showToast(msg);
            }
        });
        joinAPI.join();
    }

    private void doBind(String sn, String sdkToken) {
        // Loading is shown before the request and again in onStart, so it is visible even before
        // the API reports its start.
        showLoading(R.string.pre_loading_bind);
        String userToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        //绑定设备
        OneServerBindAPI bindAPI = new OneServerBindAPI(userToken, sn, sdkToken);
        bindAPI.setOnBindListener(new OneServerBindAPI.OnBindListener() {

            @Override
            public void onStart(String url) {
                showLoading(R.string.pre_loading_bind);
            }

            // No toast here: the success message comes from the connected-status handler once the
            // re-login completes.
            @Override
            public void onSuccess(String url) {
                //绑定完成
                isAutoLoginMnet = true;
                //断开mnet
                CMAPI.getInstance().disconnect();
            }

            @Override
            public void onFailure(String url, int errorCode, String errorMsg) {
                dismissLoading();
                // A refusal from the device gets an explanatory dialog; every other error is
                // turned into the server's message and toasted.
                if (errorCode == HttpErrorNo.ERR_ONESERVER_BIND_REFUSED) {
                    // 设备拒绝 绑定
                    new LenovoDialog.Builder(BindDeviceActivity.this)
                            .setCancelable(true)
                            .title(R.string.tips)
                            .content(R.string.tips_bind_refused)
                            .neutral(R.string.know)
                            .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(errorCode, errorMsg));
                }
            }
        });
        bindAPI.bind();
    }
}
