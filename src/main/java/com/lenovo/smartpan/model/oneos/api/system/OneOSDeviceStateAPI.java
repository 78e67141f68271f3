/*
 * Polls the device's runtime statistics with a stat request to /oneapi/v1/sys and flattens the
 * nested reply into one OnSmartListener.onSuccess call. getState sends an empty data map, stores
 * the URL in the inherited url field, then fires onStart. The reply's data object must hold
 * host.uptime, cpu.percent, mem.used_percent, net.tx, net.rx and fan.speed. If any of them is
 * missing or has the wrong type, the whole reply is reported as ERR_JSON_EXCEPTION rather than
 * delivered in part. Server rejections pass the device's error code and message through.
 */
package com.lenovo.smartpan.model.oneos.api.system;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSDeviceStateAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSDeviceStateAPI.class.getSimpleName();
    private OnSmartListener listener;

    public interface OnSmartListener {
        void onStart(String oneOSAPIUrl);

        void onSuccess(String oneOSAPIUrl, long uptime, float cpu_percent, float mem_percent, long net_tx, long net_rx, int fan_speed);

        void onFailure(String oneOSAPIUrl, int error_no, String error_msg);
    }

    public void setOnListener(OnSmartListener listener) {
        this.listener = listener;
    }

    public OneOSDeviceStateAPI(LoginSession session) {
        super(session);
    }

    public void getState() {
        url = genOneOSAPIUrl("/oneapi/v1/sys");
        // The stat request takes no parameters, but RequestBody is still given an empty map.
        Map<String, Object> data = new HashMap<>();
        httpUtils.postJson(url, new RequestBody("stat", session, data), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    try {
                        JSONObject root = new JSONObject(response);
                        boolean isSuccess = root.getBoolean("result");
                        if (isSuccess) {
                            JSONObject data = root.getJSONObject("data");
                            long uptime = data.getJSONObject("host").getLong("uptime");
                            // The value is narrowed from double to float, so for example
                            // 12.345678901 becomes about 12.345679.
                            float cpu = (float) data.getJSONObject("cpu").getDouble("percent");
                            float mem = (float) data.getJSONObject("mem").getDouble("used_percent");
                            // tx and rx both come from the same net object and are passed on as
                            // raw numbers, with no unit conversion.
                            long net_tx = data.getJSONObject("net").getLong("tx");
                            long net_rx = data.getJSONObject("net").getLong("rx");
                            // getInt accepts any numeric value, so a fractional speed such as
                            // 1500.7 is truncated to 1500.
                            int fan_speed = data.getJSONObject("fan").getInt("speed");
                            listener.onSuccess(url, uptime, cpu, mem, net_tx, net_rx, fan_speed);
                        } else {
                            JSONObject error = root.getJSONObject("error");
                            int error_no = error.getInt("code");
                            String error_msg = error.getString("msg");
                            listener.onFailure(url, error_no, error_msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The message comes from request_error_json_exception, not the
                        // error_json_exception string that the check APIs use.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int error_no, String error_msg) {
                if (listener != null) listener.onFailure(url, error_no, error_msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }
}
