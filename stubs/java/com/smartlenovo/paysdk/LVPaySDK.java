// Stand-in for the pay SDK (com.smartlenovo.paysdk), written from its callers; billing that answers unpaid.
package com.smartlenovo.paysdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the pay SDK (com.smartlenovo.paysdk): a billing service kept in memory that never
 * takes money. After init and a sign-in (requestOAuth with an account id and ticket), products can
 * be listed and orders created; paying an order (WeChat or Alipay) always answers onFailed with
 * ERROR_NOT_PAID, since no payment is ever made. Whether an order counts as paid is decided in
 * isPaid alone, which always says no. Callbacks arrive on the main thread, as from the real
 * service.
 */
public class LVPaySDK {

    private static final String TAG = "LVPaySDK";

    public static final int ERROR_NOT_INIT = -1;
    public static final int ERROR_NOT_AUTHORIZED = -2;
    public static final int ERROR_BAD_REQUEST = -3;
    public static final int ERROR_NOT_PAID = -4;

    /**
     * The service behind the static calls. Package-private: test code in this package may put a
     * subclass here (with its own isPaid) before the screen under test signs in.
     */
    static LVPaySDK sdk = new LVPaySDK();

    private static Handler mainHandler;

    /** Set by init for the whole process, so a replaced service needs no new init. */
    private static boolean initialised;
    private static boolean debug;
    private String accountId;
    private final List<LVProduct> products = new ArrayList<>();
    private final Map<String, LVOrder> orders = new LinkedHashMap<>();
    private int orderSeq = 0;

    protected LVPaySDK() {
        // What is on sale: extra user slots on the device, one slot a unit.
        products.add(new LVProduct("epack_user_slot", "20.00"));
    }

    public static void init(Context context, String appId, String appKey) {
        synchronized (sdk) {
            initialised = context != null && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
            sdk.log("init " + initialised);
        }
    }

    public static void debugLog(boolean enable) {
        synchronized (sdk) {
            debug = enable;
        }
    }

    /** Signs the paying account in; both the account id and its ticket are needed. */
    public static void requestOAuth(LVOAuthRequest request, final LVWithoutDataCallback callback) {
        final int error;
        synchronized (sdk) {
            if (!initialised) {
                error = ERROR_NOT_INIT;
            } else if (request == null || TextUtils.isEmpty(request.getLenovoId())
                    || TextUtils.isEmpty(request.getSt())) {
                error = ERROR_NOT_AUTHORIZED;
            } else {
                sdk.accountId = request.getLenovoId();
                error = 0;
            }
            sdk.log("requestOAuth " + error);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (error == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailed(error, message(error));
                }
            }
        });
    }

    public static void queryProducts(LVProductsRequest request, final LVProductsCallback callback) {
        final int error;
        final List<LVProduct> page = new ArrayList<>();
        synchronized (sdk) {
            error = sdk.checkSignedIn();
            if (error == 0) {
                int offset = request == null ? 0 : Math.max(0, request.getOffset());
                int limit = request == null ? Integer.MAX_VALUE : Math.max(0, request.getLimit());
                for (int i = offset; i < sdk.products.size() && page.size() < limit; i++) {
                    page.add(sdk.products.get(i));
                }
            }
            sdk.log("queryProducts " + error + " " + page.size());
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (error == 0) {
                    callback.onSuccess(Collections.unmodifiableList(page));
                } else {
                    callback.onFailed(error, message(error));
                }
            }
        });
    }

    /** Creates an unpaid order for count units of a listed product. */
    public static void createOrder(LVCreateOrderRequest request, final LVCreateOrderCallback callback) {
        int code;
        LVOrder created = null;
        synchronized (sdk) {
            code = sdk.checkSignedIn();
            LVProduct product = null;
            if (code == 0 && request != null) {
                for (LVProduct p : sdk.products) {
                    if (p.getEpack_id().equals(request.getEpackId())) {
                        product = p;
                    }
                }
            }
            if (code == 0 && (product == null || request.getCount() < 1)) {
                code = ERROR_BAD_REQUEST;
            }
            if (code == 0) {
                sdk.orderSeq++;
                String orderNo = String.format("LV%d%04d", System.currentTimeMillis(), sdk.orderSeq);
                BigDecimal total = new BigDecimal(product.getActual_price())
                        .multiply(BigDecimal.valueOf(request.getCount()));
                created = new LVOrder(orderNo, product.getEpack_id(), request.getCount(),
                        total.toPlainString(), sdk.accountId);
                sdk.orders.put(orderNo, created);
            }
            sdk.log("createOrder " + code);
        }
        final int error = code;
        final LVOrder order = created;
        post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (error == 0) {
                    callback.onSuccess(order);
                } else {
                    callback.onFailed(error, message(error));
                }
            }
        });
    }

    public static void payOrderWithWX(LVPayRequest request, LVCheckPayStatusCallback callback) {
        pay(request, callback);
    }

    public static void payOrderWithAli(LVPayRequest request, LVCheckPayStatusCallback callback) {
        pay(request, callback);
    }

    /** Signs the paying account out; orders stay. */
    public static void logOut() {
        synchronized (sdk) {
            sdk.accountId = null;
            sdk.log("logOut");
        }
    }

    private static void pay(LVPayRequest request, final LVCheckPayStatusCallback callback) {
        int code;
        LVOrder known = null;
        synchronized (sdk) {
            code = sdk.checkSignedIn();
            if (code == 0) {
                LVOrder asked = request == null ? null : request.getOrder();
                known = asked == null ? null : sdk.orders.get(asked.getOrder_no());
                if (known == null || !known.getAccountId().equals(sdk.accountId)) {
                    code = ERROR_BAD_REQUEST;
                } else if (!sdk.isPaid(known)) {
                    code = ERROR_NOT_PAID;
                }
            }
            sdk.log("pay " + code);
        }
        final int error = code;
        final LVOrder order = known;
        post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (error == 0) {
                    callback.onSuccess(order);
                } else {
                    callback.onFailed(error, message(error));
                }
            }
        });
    }

    /**
     * Whether the order has been paid. No payment channel exists here, so never.
     */
    protected boolean isPaid(LVOrder order) {
        return false;
    }

    private int checkSignedIn() {
        if (!initialised) {
            return ERROR_NOT_INIT;
        }
        return accountId == null ? ERROR_NOT_AUTHORIZED : 0;
    }

    private void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    private static String message(int error) {
        switch (error) {
            case ERROR_NOT_INIT:
                return "pay sdk not initialised";
            case ERROR_NOT_AUTHORIZED:
                return "account not authorised";
            case ERROR_NOT_PAID:
                return "order not paid";
            default:
                return "bad request";
        }
    }

    private static synchronized void post(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
