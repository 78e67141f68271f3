package com.lenovo.smartpan.model.oneos.api.system;

import android.util.Log;

import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;

/**
 * Tells the device to re-read its disks and refresh the disk group state (sent after the disk
 * check at start and when the user keeps a changed disk set). Nobody waits for the answer; the
 * reply is only logged.
 * <p>
 * Request: POST &lt;device&gt;/oneapi/sys, {"method":"hdflush","session":S,"params":{}}.
 * Reply: {"result":true} or the usual error object.
 */
public class OneOSHdFlushAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSHdFlushAPI.class.getSimpleName();

    public OneOSHdFlushAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void update() {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        httpUtils.postJson(url, new RequestBody("hdflush", session, new HashMap<String, Object>()), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "flush result: " + result);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
            }
        });
    }
}
