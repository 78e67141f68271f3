/*
 * Places orders by form posts to a fixed server address instead of a URL from genOneOSAPIUrl:
 * createOrderMaxUsers and createOrderPay each send the session string as token and report through
 * one listener. The last argument of onFailure tells the two failure kinds apart, false for a
 * transport failure and true for an error the server returned with result false.
 */
package com.lenovo.smartpan.model.oneos.api.app.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;
import java.util.Map;

public class OrderAPI extends OneOSBaseAPI {
    private static final String TAG = "OrderAPI";

    private OrderListener mOrderListener;

    /**
     * Must be called before a reply arrives, as the callbacks use the listener without a null
     * check.
     */
    public void setOrderListener(OrderListener orderListener) {
        mOrderListener = orderListener;
    }

    public OrderAPI(LoginSession session) {
        super(session);
    }

    /**
     * All values go into a String map, so productNum is sent as its decimal text, for example 3
     * becomes "3".
     */
    public void createOrderMaxUsers(String sn, String orderNo, String productNo, int productNum) {
        Map<String, String> params = new HashMap<>();
        params.put("token", session);
        params.put("sn", sn);
        params.put("order_no", orderNo);
        params.put("product_no", productNo);
        params.put("product_num", String.valueOf(productNum));
        httpUtils.post("https://order-server.example/oneserver/api/v2/order/maxusers/create", params,
                new OnHttpListener<String>() {

            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject = JSON.parseObject(response);
                if (jsonObject.getBoolean("result")) {
                    mOrderListener.createOrderMaxUsersSuccess();
                } else {
                    returnError("https://order-server.example/oneserver/api/v2/order/maxusers/create",
                            jsonObject.getString("error"));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                mOrderListener.onFailure("https://order-server.example/oneserver/api/v2/order/maxusers/create",
                        errorNo, strMsg, false);
            }
        });

    }

    /**
     * Sends only the token and orderNo, with the same result and error handling as
     * createOrderMaxUsers.
     */
    public void createOrderPay(String orderNo) {
        Map<String, String> params = new HashMap<>();
        params.put("token", session);
        params.put("order_no", orderNo);
        httpUtils.post("https://order-server.example/oneserver/api/v2/order/pay", params, new OnHttpListener<String>() {

            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject = JSON.parseObject(response);
                if (jsonObject.getBoolean("result")) {
                    mOrderListener.createOrderPaySuccess();
                } else {
                    returnError("https://order-server.example/oneserver/api/v2/order/pay",
                            jsonObject.getString("error"));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                mOrderListener.onFailure("https://order-server.example/oneserver/api/v2/order/pay", errorNo,
                        strMsg, false);
            }
        });
    }

    /**
     * The error value is parsed as a JSON object holding code and msg; a missing code is reported
     * as 0.
     */
    private void returnError(String url, String error) {
        JSONObject object = JSON.parseObject(error);
        int errorCode = object.getIntValue("code");
        String msg = object.getString("msg");
        mOrderListener.onFailure(url, errorCode, msg, true);
    }
}
