/*
 * Sends an nmbd value to the samba app endpoint as a conf command with cmd nmbd, and reports the
 * outcome as a stat of 1 or 0 through SambaListener.
 */
package com.lenovo.smartpan.model.oneos.api.app.samba;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.api.app.order.OrderAPI;

import java.util.HashMap;
import java.util.Map;

public class SambaAPI extends OneOSBaseAPI {

    private static final String TAG = OrderAPI.class.getSimpleName();

    private SambaListener mSambaListener;

    public SambaAPI(LoginSession session) {
        super(session);
    }

    public void setSambaListener(SambaListener sambaListener) {
        mSambaListener = sambaListener;
    }

    /**
     * The url is stored in the inherited field rather than a local, and the callbacks read that
     * field when they run.
     */
    public void sambaScan(String nmbdValue) {
        url = genOneOSAPIUrl("/oneapi/v1/app/samba");
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "nmbd");
        params.put("nmbd", nmbdValue);
        httpUtils.postJson(url, new RequestBody("conf", session, params), new OnHttpListener<String>() {

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = JSON.parseObject(response);
                    if (jsonObject.getBoolean("result")) {
                        JSONObject data = JSON.parseObject(jsonObject.getString("data"));
                        String isSuccess = data.getString("nmbd");
                        // Only the exact text yes in data.nmbd gives 1; no, any other text or a
                        // missing key gives 0.
                        if("yes".equals(isSuccess)){
                            mSambaListener.getNmbdSuccess(1);
                        }else{
                            mSambaListener.getNmbdSuccess(0);
                        }
                    } else {
                        returnError(url, jsonObject.getString("error"));
                    }
                }catch (Exception e){
                    // Any exception in the block, including one from parsing the error in
                    // returnError, is reported as stat 0 rather than through onFailure.
                    e.printStackTrace();
                    Log.e(TAG,"解析数据失败");
                    mSambaListener.getNmbdSuccess(0);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                mSambaListener.onFailure(url, errorNo, strMsg, false);
            }
        });
    }

    /**
     * Transport failures pass false as the last onFailure argument; here true marks an error
     * returned by the server, with a missing code reported as 0.
     */
    private void returnError(String url, String error) {
        JSONObject object = JSON.parseObject(error);
        int errorCode = object.getIntValue("code");
        String msg = object.getString("msg");
        mSambaListener.onFailure(url, errorCode, msg, true);
    }
}
