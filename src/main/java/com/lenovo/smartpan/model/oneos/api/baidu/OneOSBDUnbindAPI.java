/*
 * Asks the device to unbind its netdisk account by posting an "unbind" request with no parameters.
 * The target is the baidu endpoint path by default, or the tianyi path after setBaidu(false).
 * Replies are parsed only when a listener is set. A true "result" gives onSuccess, a false one
 * gives onFailure with the server's code and msg, and bad JSON gives ERR_JSON_EXCEPTION. onStart
 * is fired after the request has been handed to httpUtils.
 */
package com.lenovo.smartpan.model.oneos.api.baidu;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSBDUnbindAPI extends OneOSBaseAPI {

    /**
     * Read on each notifys call; true selects "/oneapi/app/netdisk/baidu", false selects
     * "/oneapi/app/netdisk/tianyi".
     */
    private boolean isBaidu=true;

	public OneOSBDUnbindAPI(LoginSession session) {
		super(session);
	}

	public interface OnNotifyListener {
		void onStart(String url);

		void onSuccess(String url);

		void onFailure(String url, int errorNo, String strMsg);
	}

	private OnNotifyListener listener;

	public void setOnListener(OnNotifyListener listener) {
		this.listener = listener;
	}

	public void notifys() {
		url = genOneOSAPIUrl(isBaidu?"/oneapi/app/netdisk/baidu":"/oneapi/app/netdisk/tianyi");
		HashMap<String,Object> map=new HashMap<>();
		// The unbind command needs no arguments, so the parameter map stays empty.
		RequestBody body = new RequestBody("unbind", session,map);
		httpUtils.postJson(url, body, new OnHttpListener<String>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (listener != null) {
					listener.onFailure(url, errorNo, strMsg);
				}
			}

			@Override
			public void onSuccess(String result) {
				// With no listener set the reply is dropped without being parsed.
				if (listener != null) {
					try {
						JSONObject resultJson = new JSONObject(result);
						if (resultJson.getBoolean("result")) {
							listener.onSuccess(url);
						} else {
							JSONObject errorJson = resultJson.getJSONObject("error");
							int errcode = errorJson.getInt("code");
							String errmsg = errorJson.getString("msg");
							listener.onFailure(url, errcode, errmsg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// context is inherited from OneOSBaseAPI and supplies the localized error
						// text.
						listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
					}
				}
			}
		});
		if (this.listener != null) {
			this.listener.onStart(url);
		}
	}

	public void setBaidu(boolean baidu){
		this.isBaidu=baidu;
	}
}
