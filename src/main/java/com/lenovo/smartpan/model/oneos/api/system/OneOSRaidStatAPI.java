// Wire: POST <device>/oneapi/sys {"method":"raidstat","session":S,"params":{}} -> data {"status":"done"|"faulty"|"resync"|...,"build":float %,"rate":float,"times":float min left,"speed":int KB/s}.
package com.lenovo.smartpan.model.oneos.api.system;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the state of a RAID1 rebuild: status ("done" and "faulty" end it, any other value means
 * it is still running), the part built in percent, the rebuild rate, the time left and the speed.
 */
public class OneOSRaidStatAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSRaidStatAPI.class.getSimpleName();
    /**
     * May be null; replies are then ignored.
     */
    private OnRaidListener listener;

    public interface OnRaidListener {
        void onStart(String url);

        /**
         * The numbers are the device's values narrowed to float or int; nothing is rescaled here.
         */
        void onSuccess(String url, String status, float build, float rate, float times, int speed);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSRaidStatAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnRaidListener listener) {
        this.listener = listener;
    }

    /**
     * One request gives one snapshot; nothing here repeats the call or keeps earlier state.
     */
    public void getStat() {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        // Final local, so the callbacks report this request's url even if url is reassigned.
        final String requestUrl = url;
        httpUtils.postJson(requestUrl, new RequestBody("raidstat", session, new HashMap<String, Object>()), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        JSONObject data = json.getJSONObject("data");
                        // status is required, and a missing one throws into the ERR_JSON_EXCEPTION
                        // path; the four numbers default to 0. Example:
                        // {"status":"resync","build":37.5,"speed":2048.7} gives build 37.5f, rate
                        // 0, times 0 and speed 2048, since optInt drops the fraction.
                        listener.onSuccess(requestUrl, data.getString("status"),
                                (float) data.optDouble("build", 0), (float) data.optDouble("rate", 0),
                                (float) data.optDouble("times", 0), data.optInt("speed", 0));
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        // On a false result, the device's error code and message are passed on
                        // unchanged.
                        listener.onFailure(requestUrl, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Also covers a missing "data" object or a non-boolean "result".
                    listener.onFailure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Transport failure: logged even without a listener.
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(requestUrl, errorNo, strMsg);
                }
            }
        });
        // onStart follows postJson, after the request was handed over.
        if (listener != null) listener.onStart(requestUrl);
    }
}
