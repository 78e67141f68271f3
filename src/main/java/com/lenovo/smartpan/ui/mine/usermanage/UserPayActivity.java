/*
 * Runs the in-app purchase of extra NAS user slots. On creation it reads the account and user
 * counts from the intent, authenticates with the pay SDK and loads the product list, whose first
 * entry sets the unit price. The user picks a quantity and a payment method. Confirming then runs
 * a strict chain: create the SDK order, report it to the device server, pay with the chosen
 * method, then report payment to the server. The steps are linked through EventBus Message posts
 * (what 0 and 1) and OrderListener callbacks, and the shared order field carries the order from
 * one step to the next.
 */
package com.lenovo.smartpan.ui.mine.usermanage;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bosphere.filelogger.FL;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.app.order.OrderAPI;
import com.lenovo.smartpan.model.oneos.api.app.order.OrderListener;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.SystemUtil;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.smartlenovo.paysdk.LVPaySDK;
import com.smartlenovo.paysdk.bean.LVInvoice;
import com.smartlenovo.paysdk.bean.LVOrder;
import com.smartlenovo.paysdk.bean.LVProduct;
import com.smartlenovo.paysdk.callback.LVCheckPayStatusCallback;
import com.smartlenovo.paysdk.callback.LVCreateOrderCallback;
import com.smartlenovo.paysdk.callback.LVProductsCallback;
import com.smartlenovo.paysdk.callback.LVWithoutDataCallback;
import com.smartlenovo.paysdk.request.LVCreateOrderRequest;
import com.smartlenovo.paysdk.request.LVOAuthRequest;
import com.smartlenovo.paysdk.request.LVPayRequest;
import com.smartlenovo.paysdk.request.LVProductsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives both EventBus Messages and the OrderAPI server callbacks, so it must stay registered
 * with EventBus from onCreate until onDestroy.
 */
public class UserPayActivity extends BaseActivity implements View.OnClickListener, OrderListener {
    private static final String TAG = UserPayActivity.class.getSimpleName();


    private TextView payManageTip;
    private TextView confirm;
    private ImageView reduce, add;
    private RelativeLayout wxPay, alipay;
    private CheckBox ali, wx;
    private TitleBackLayout mTitleBackLayout;
    private TextView priceInfo, countInfo, countLimit;
    private LoginSession session;
    private OrderAPI mOrderApi;
    /**
     * Quantity being bought; kept between 1 and limit by the add and reduce buttons.
     */
    private int orderNum = 1;
    /**
     * realPrice is the unit price and price is the displayed total; both start at 20.00 until the
     * first product's actual price replaces them.
     */
    private double price = 20.00, realPrice = 20.00;
    private LVOrder order;

    private List<LVProduct> products = new ArrayList<>();

    private String lenovoId, lenovoToken;
    private String sn;
    /**
     * limit is how many more slots may be bought in one order, derived in onCreate.
     */
    private int currentUserCount, maxUserCount, limit;

    /**
     * Ring of the last five click times on the count-limit label; it is set to null after a
     * successful trigger and recreated on the next click.
     */
    private long[] mHits = new long[5];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_manage);
        EventBus.getDefault().register(this);
        lenovoId = getIntent().getStringExtra("lenovoId");
        lenovoToken = getIntent().getStringExtra("lenovoToken");
        currentUserCount = getIntent().getIntExtra("currentUserCount", 0);
        maxUserCount = getIntent().getIntExtra("maxUserCount", 0);
        // Caps the total at 20 users, e.g. maxUserCount 15 gives limit 5. At maxUserCount 19 or
        // more, limit is 1 or less, so the add button only ever shows the limit toast.
        limit = 20 - maxUserCount;

        session = LoginManage.getInstance().getLoginSession();
        sn = session.getDeviceInfo().getSn();
        mOrderApi = new OrderAPI(session);
        mOrderApi.setOrderListener(this);

        // Products, and therefore prices, arrive asynchronously after OAuth succeeds; until then
        // the default 20.00 is shown.
        requestOauth();
        initView();
    }

    private void initView() {
        mTitleBackLayout = (TitleBackLayout) $(R.id.layout_pay_manage_title);
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setTitle(R.string.title_0);
        mTitleBackLayout.setOnClickBack(this);

        priceInfo = (TextView) $(R.id.tv_price);
        countInfo = (TextView) $(R.id.tv_count_info);
        countInfo.setText(String.valueOf(orderNum));
        countLimit = (TextView) $(R.id.tv_count_limit);
        // The label shows the current maximum, and it also serves as the hidden five-tap switch
        // for SDK logging.
        countLimit.setText(String.format(getString(R.string.pay_count_limit), maxUserCount));
        countLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableLVPaySDKLog();
            }
        });
        reduce = (ImageView) $(R.id.pay_manage_reduce);
        reduce.setOnClickListener(this);
        add = (ImageView) $(R.id.pay_manage_add);
        add.setOnClickListener(this);
        payManageTip = (TextView) $(R.id.pay_manage_tip1);
        confirm = (TextView) $(R.id.pay_manage_confirm);
        confirm.setOnClickListener(this);
        ali = (CheckBox) $(R.id.cb_alipay);
        wx = (CheckBox) $(R.id.cb_wx);
        alipay = (RelativeLayout) $(R.id.alipay);
        // The method is tracked with setSelected, not the checked state, and onClick and
        // createOrderMaxUsersSuccess read it the same way; the two handlers keep at most one
        // selected.
        alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wx.setSelected(false);
                ali.setSelected(true);
            }
        });
        wxPay = (RelativeLayout) $(R.id.wx);
        wxPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ali.setSelected(false);
                wx.setSelected(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Ends the pay SDK session that requestOauth opened.
        LVPaySDK.logOut();
    }

    /**
     * 请求授权
     *
     */
    public void requestOauth() {
        // Product loading is chained from onSuccess, so a failed OAuth only logs and leaves the
        // product list empty, which makes createOrder stop with a toast.
        LVPaySDK.requestOAuth(new LVOAuthRequest(lenovoId,lenovoToken, "com.lenovo.smartpan"), new LVWithoutDataCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "认证成功 ===");
                requestProducts();
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                FL.e(TAG, "认证失败 === " + errorCode);
                FL.e(TAG, "lenovoId ==== " + lenovoId);
            }
        });
    }


    /**
     * 拉取商品列表
     *
     */
    public void requestProducts() {
        // Only the first product of the result is used anywhere in this class.
        LVPaySDK.queryProducts(new LVProductsRequest(10, 0), new LVProductsCallback() {
            @Override
            public void onSuccess(List<LVProduct> result) {
                Log.i(TAG, "拉取成功 ==== ");
                // May store null; createOrder checks for both null and empty before indexing.
                products = result;
                if(result != null && !result.isEmpty()){
                    // The actual price string is parsed and becomes both unit price and total,
                    // e.g. "20.00" gives 20.0.
                    price = realPrice = Double.parseDouble(result.get(0).getActual_price());
                    payManageTip.setText(String.format(getString(R.string.pay_real_price), result.get(0).getActual_price()));
                    priceInfo.setText(String.valueOf(price));
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                FL.e(TAG, "拉取失败：" + errorCode + "," + msg);
            }
        });
    }

    private void createOrder() {
        // Requires requestProducts to have succeeded, since the product id comes from
        // products.get(0).
        if (products == null || products.size() == 0) {
            Log.e(TAG, "商品列表为空");
            ToastHelper.showToast(R.string.tips_pay_erro_0);
            return;
        }
        // Clears any earlier order so a failed creation cannot leave an old one to be paid.
        order = null;
        // 商品 epack_id
        final String productId = products.get(0).getEpack_id();
        // 用户设备 id
        final String uuid = SystemUtil.getDeviceMd5();
        // 设备名称
        final String deviceName = SystemUtil.getSystemModel();
        // 账号 id
        final String accountName = LenovoIDApi.getUserId(this,lenovoToken, "com.lenovo.smartpan").getUserId();
        // Extra data sent with the order, serialized as a JSON object holding the device sn and
        // the user uid, e.g. {"sn":"…","uid":"…"}.
        Map map = new HashMap();
        map.put("sn", sn);
        map.put("uid",session.getUserInfo().getUid().toString());
        JSONObject jsonObject = new JSONObject();
        jsonObject.putAll(map);
        Log.e(TAG, jsonObject.toString());
        // The chosen quantity is sent as the order count, so the amount charged is decided by the
        // SDK order, not by the price shown here.
        LVPaySDK.createOrder(new LVCreateOrderRequest(productId, orderNum, uuid, deviceName, accountName, jsonObject.toString()), new LVCreateOrderCallback() {
            @Override
            public void onSuccess(LVOrder result) {
                if (result == null) {
                    FL.e(TAG, "订单创建失败：order === null");
                    FL.e(TAG, productId + "/" + uuid + "/" + deviceName + "/" + accountName);
                    ToastHelper.showToast(R.string.tips_pay_erro_0);
                    return;
                }
                // The order is stored before the post, because the what 0 subscriber reads its
                // order and epack numbers.
                order = result;
                Message msg = new Message();
                msg.what = 0;
                EventBus.getDefault().post(msg);
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                FL.e(TAG, "订单创建失败：" + errorCode + "," + msg);
                FL.e(TAG, productId + "/" + uuid + "/" + deviceName + "/" + accountName);
                ToastHelper.showToast(R.string.tips_pay_erro_0);
            }
        });
    }

    private void wxPayOrder() {
        if (order == null) {
            FL.e(TAG, "订单为空");
            ToastHelper.showToast(R.string.tips_pay_erro_0);
            return;
        }
        // 支付
        LVPaySDK.payOrderWithWX(new LVPayRequest(order, LVInvoice.noInvoice()), new LVCheckPayStatusCallback() {
            @Override
            public void onSuccess(LVOrder result) {
                // The returned order replaces the stored one, so createOrderPay reports this
                // order's number.
                order = result;
                Message msg = new Message();
                msg.what = 1;
                EventBus.getDefault().post(msg);//通知服务器订单已支付
                ToastHelper.showToast(R.string.tips_pay_success);
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                FL.e(TAG, "订单支付失败：" + errorCode + "," + msg);
                ToastHelper.showToast(getString(R.string.tips_pay_fail) + errorCode + "," + msg);
            }
        });

    }

    private void aliPayOrder() {
        if (order == null) {
            FL.e(TAG, "订单为空");
            ToastHelper.showToast(R.string.tips_pay_erro_0);
            return;
        }
        // 支付
        LVPaySDK.payOrderWithAli(new LVPayRequest(order, LVInvoice.noInvoice()), new LVCheckPayStatusCallback() {
            @Override
            public void onSuccess(LVOrder result) {
                order = result;
                Message msg = new Message();
                msg.what = 1;
                EventBus.getDefault().post(msg);//通知服务器订单已支付
                ToastHelper.showToast(R.string.tips_pay_success);
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                FL.e(TAG, "订单支付失败：" + errorCode + "," + msg);
                ToastHelper.showToast(getString(R.string.tips_pay_fail) + errorCode + "," + msg);
            }
        });

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pay_manage_reduce:
                // Quantity never drops below 1. Each change recomputes the total from the unit
                // price, e.g. 20.0 × 3 = 60.0.
                if (orderNum <= 1) {
                    return;
                }
                orderNum--;
                price = realPrice * orderNum;
                countInfo.setText(String.valueOf(orderNum));
                priceInfo.setText(String.valueOf(price));
                break;
            case R.id.pay_manage_add:
                // Blocks going past limit and shows the cap in a toast.
                if(orderNum >= limit){
                    ToastHelper.showToast(String.format(getString(R.string.tips_pay_orderNum_limit), limit));
                    return;
                }
                orderNum++;
                price = realPrice * orderNum;
                countInfo.setText(String.valueOf(orderNum));
                priceInfo.setText(String.valueOf(price));
                break;
            case R.id.pay_manage_confirm:
                // An order is created only once a payment method is selected; payment itself waits
                // for the server step.
                if (!ali.isSelected() && !wx.isSelected()) {
                    ToastHelper.showToast(R.string.tips_pay_style);
                } else {
                    createOrder();
                }
                break;
        }
    }

    /**
     * 订单创建后通知服务器修改最大用户数
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void createOrderMaxUsers(Message msg) {
        // Every posted Message reaches both subscribers, so each handles only its own what value
        // (0 here).
        if (msg.what == 0) {
            showLoading(R.string.loading);
            // The server is told about the new slot count before payment starts; its success
            // callback starts the payment.
            mOrderApi.createOrderMaxUsers(sn, order.getOrder_no(), order.getEpack_no(), orderNum);
        }
    }

    /**
     * 通知服务器订单已支付成功
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void createOrderPay(Message msg) {
        // Handles what 1, posted after a successful WeChat or Alipay payment.
        if (msg.what == 1) {
            mOrderApi.createOrderPay(order.getOrder_no());
        }
    }

    @Override
    public void createOrderMaxUsersSuccess() {
        dismissLoading();
        // If neither method is still selected, nothing is paid and the chain stops here.
        if (wx.isSelected()) {
            wxPayOrder();
        } else if (ali.isSelected()) {
            aliPayOrder();
        }
    }

    @Override
    public void createOrderPaySuccess() {
        Log.i(TAG, "通知服务器 订单已支付 成功");
        // Closes the screen only after the server confirms the payment report.
        finish();
    }

    @Override
    public void onFailure(String url, int errorCode, String message, boolean isParseException) {
        // Shared failure path for both OrderAPI calls; it also hides the loading shown before the
        // max-users request.
        dismissLoading();
        Log.e(TAG, "url === " + url + " ===请求是否成功：" + isParseException + "===");
        Log.e(TAG, "errorCode === " + errorCode);
        Log.e(TAG, "errorMsg === " + message);
        ToastHelper.showToast(HttpErrorNo.getServerMsg(errorCode, message));
    }

    // 连续点击 5 次（1 秒内）开启支付 SDK 日志
    private void enableLVPaySDKLog() {
        // Recreates the ring after a trigger nulled it, so the next five taps start from zero
        // times.
        if(mHits == null) mHits = new long[5];
        // Shifts times one slot left and drops the oldest, then stores the newest in the last
        // slot.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        // Triggers when the fifth-last tap was within 1000 ms of now, e.g. taps at 100, 300, 500,
        // 700 and 900 ms give 900 − 100 = 800.
        if(SystemClock.uptimeMillis() - mHits[0] <= 1000){
            // Discarding the times means a sixth quick tap cannot trigger again right away.
            mHits = null;
            LVPaySDK.debugLog(true);
            ToastHelper.showToast(R.string.tips_pay_enble_log);
        }


    }
}
