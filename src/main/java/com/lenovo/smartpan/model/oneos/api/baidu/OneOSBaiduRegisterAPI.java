/*
 * Registers the given access token and returns a device_id through OnRegisterListener. register
 * stores the token, then either posts a "register" request to the device's netdisk endpoint
 * (registerD) or sends a GET to the path built by genOneOSAPIBDUrl with the token as a query
 * parameter (registerS). registerD reads device_id from the "data" object of a result/error reply.
 * registerS reads it from a flat reply keyed by errno. Both methods send their result to
 * onSuccess(url, devid), and to onFailure for server errors, transport errors and unparseable
 * JSON.
 */
package com.lenovo.smartpan.model.oneos.api.baidu;

import android.util.Log;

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

public class OneOSBaiduRegisterAPI extends OneOSBaseAPI {

	private static final String TAG = OneOSBaiduRegisterAPI.class.getSimpleName();
	/**
	 * Set only by register; calling registerS or registerD directly reuses the last stored token,
	 * which is null if register was never called.
	 */
	private String bdToken;
	/**
	 * Used only by registerD: 0 selects the baidu path and 1 selects the tianyi path; other values
	 * keep the previous url.
	 */
	private int cloudType =0;

	public OneOSBaiduRegisterAPI(LoginSession session) {
		super(session);
	}

	public interface OnRegisterListener {
		void onStart(String url);

		void onSuccess(String url, String devid);

		void onFailure(String url, int errorNo, String strMsg);
	}

	private OnRegisterListener listener;

	public void setListener(OnRegisterListener listener) {
		this.listener = listener;
	}

	/**
	 * isDevice true sends the token through the device endpoint, false through the
	 * genOneOSAPIBDUrl "/register" GET.
	 */
	public void register(boolean isDevice, String bdToken) {
		this.bdToken = bdToken;
		if (isDevice) {
			registerD();
		} else {
			registerS();
		}
	}

	public void setCloudType(int cloud){
		this.cloudType=cloud;
	}

	public void registerS() {
		url = genOneOSAPIBDUrl("/register");
		httpUtils.get(url + "?access_token=" + bdToken, new OnHttpListener() {

			@Override
			public void onSuccess(Object result) {
				try {
					//result is
					//{
					//    "errno":"int",
					//    "errmsg":"string"
					//    "device_id":"string"
					//}
					JSONObject resultJson = new JSONObject(String.valueOf(result));
					int errno = resultJson.getInt("errno");
					// errno 0 is the only success case.
					if (errno == 0) {
						String devid = resultJson.getString("device_id");
						listener.onSuccess(url, devid);
					} else if (1 == errno) {
						listener.onFailure(url, HttpErrorNo.ERR_ONE_REQUEST, resultJson.getString("errmsg"));
					} else if (2 == errno) {
						listener.onFailure(url, HttpErrorNo.ERR_ONE_PARAM, resultJson.getString("errmsg"));
					} else {
						listener.onFailure(url, resultJson.getInt("errno"), resultJson.getString("errmsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Also reached when a success reply lacks device_id or an error reply lacks
					// errmsg.
					listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (listener != null) {
					listener.onFailure(url, errorNo, strMsg);
				}
			}
		});
	}

	public void registerD() {
		if (cloudType == 0) {
			url = genOneOSAPIUrl("/oneapi/app/netdisk/baidu");
		} else if (cloudType == 1) {
			url = genOneOSAPIUrl("/oneapi/app/netdisk/tianyi");
		}
		Map<String, Object> map = new HashMap<>();
		// The token travels in the JSON body under "access_token" instead of in the query string
		// as registerS sends it.
		map.put("access_token", bdToken);
		RequestBody bdBody = new RequestBody("register", session,
				map);
		httpUtils.postJson(url, bdBody, new OnHttpListener<String>() {

			@Override
			public void onSuccess(String result) {
				try {
					//result is
					// {
					// "result":"bool",
					// "error":
					// 	{
					// 		"code":"int",
					// 		"msg":"string"
					// 	},
					// "data":
					// {
					//     "device_id":"string"
					// }
					// }
					JSONObject resultJson = new JSONObject(result);
					Log.d(TAG, "onSuccess: result is "+result);
					if (resultJson.getBoolean("result")) {
						// On success the device_id sits one level down, so
						// {"result":true,"data":{"device_id":"d1"}} yields onSuccess(url, "d1").
						JSONObject dataJson = resultJson.getJSONObject("data");
						String devid = dataJson.getString("device_id");
						listener.onSuccess(url, devid);
					} else {
						JSONObject errorJson = resultJson.getJSONObject("error");
						int errcode = errorJson.getInt("code");
						String errmsg = errorJson.getString("msg");
						listener.onFailure(url, errcode, errmsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (listener != null) {
					listener.onFailure(url, errorNo, strMsg);
				}
			}
		});
	}
}
