/*
 * Sends task-management commands to the device's netdisk endpoint and reports the outcome through
 * OnGetTaskListener. cmd posts a "manage" request carrying type, id and action, and clean posts a
 * "clean" request carrying type and status. Both pick the endpoint path from cloudType, store it
 * in the inherited url field, and pass that url to every listener callback. Set cloudType and the
 * listener before calling either method. A reply with "result" true becomes onSuccess. A false
 * result becomes onFailure with the server's error code and msg, and a reply that cannot be parsed
 * becomes ERR_JSON_EXCEPTION.
 */
package com.lenovo.smartpan.model.oneos.api.baidu;

import com.lenovo.smartpan.MyApplication;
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

public class OneOSBDManageTaskAPI extends OneOSBaseAPI {

	private static final String TAG = OneOSBDManageTaskAPI.class.getSimpleName();
	private OnGetTaskListener onListener;
	/**
	 * 0 selects "/oneapi/app/netdisk/baidu" and 1 selects "/oneapi/app/netdisk/tianyi"; any other
	 * value leaves url as the previous call set it.
	 */
	private int cloudType =0;

	public OneOSBDManageTaskAPI(LoginSession session) {
		super(session);
		// Replaces the inherited session field with the value taken from LoginSession; every
		// RequestBody built below carries this value.
		this.session = session.getSession();
	}

	public void setCloudType(int cloud){
		this.cloudType=cloud;
	}

	public interface OnGetTaskListener {
		void onStart(String url);

		void onSuccess(String url);
		
		void onFailure(String url, int errorNo, String strMsg);
	}

	public void setOnListener(OnGetTaskListener onListener) {
		this.onListener = onListener;
	}


	/**
	 * The callbacks read the url field when they run, so they report whichever url the most recent
	 * cmd or clean call set.
	 */
	public void cmd(int type, int id, int action) {
		if (cloudType == 0) {
			url = genOneOSAPIUrl("/oneapi/app/netdisk/baidu");
		} else if (cloudType == 1) {
			url = genOneOSAPIUrl("/oneapi/app/netdisk/tianyi");
		}
		if (onListener != null) {
			onListener.onStart(url);
		}
		Map<String, Object> map = new HashMap<>();
		map.put("type", type);
		map.put("id", id);
		map.put("action", action);
		RequestBody body = new RequestBody("manage", session,
				map);
		httpUtils.postJson(url, body, new OnHttpListener() {

			@Override
			public void onSuccess(Object result) {
				try {
					//result is
					// {
					// "result":"bool",
					// "error":
					// 	{
					// 		"code":"int",
					// 		"msg":"string"
					// 	}
					// }
					JSONObject resultJson = new JSONObject(String.valueOf(result));
					// Example: {"result":true} calls onSuccess(url);
					// {"result":false,"error":{"code":5,"msg":"x"}} calls onFailure(url, 5, "x").
					if (resultJson.getBoolean("result")) {
						onListener.onSuccess(url);
					} else {
						JSONObject errorJson = resultJson.getJSONObject("error");
						int errcode = errorJson.getInt("code");
						String errmsg = errorJson.getString("msg");
						onListener.onFailure(url,errcode, errmsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A missing "result", "error", "code" or "msg" key, or a body that is not a
					// JSON object, lands here with a localized message.
					onListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Transport-level failures pass the HTTP layer's errorNo and message through
				// unchanged.
				if (onListener != null) {
					onListener.onFailure(url, errorNo, strMsg);
				}
			}
		});
	}

    /**
     * Same flow as cmd, but the request method is "clean" and the parameters are type and status
     * instead of id and action.
     */
    public void clean(int type, int status) {
	if (cloudType == 0) {
		url = genOneOSAPIUrl("/oneapi/app/netdisk/baidu");
	} else if (cloudType == 1) {
		url = genOneOSAPIUrl("/oneapi/app/netdisk/tianyi");
	}
	if (onListener != null) {
		onListener.onStart(url);
	}
	Map<String, Object> map = new HashMap<>();
	map.put("type", type);
	map.put("status", status);
	RequestBody body = new RequestBody("clean", session,
			map);
	httpUtils.postJson(url, body, new OnHttpListener() {

		@Override
		public void onSuccess(Object result) {
			try {
				//result is
				// {
				// "result":"bool",
				// "error":
				// 	{
				// 		"code":"int",
				// 		"msg":"string"
				// 	}
				// }
				JSONObject resultJson = new JSONObject(String.valueOf(result));
				if (resultJson.getBoolean("result")) {
					onListener.onSuccess(url);
				} else {
					JSONObject errorJson = resultJson.getJSONObject("error");
					int errcode = errorJson.getInt("code");
					String errmsg = errorJson.getString("msg");
					onListener.onFailure(url,errcode, errmsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				onListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
			}
		}

		@Override
		public void onFailure(Throwable t, int errorNo, String strMsg) {
			if (onListener != null) {
				onListener.onFailure(url, errorNo, strMsg);
			}
		}
	});
}


}
