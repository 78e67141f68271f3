/*
 * Lists transfer tasks for one of two cloud drives, filtered by type and status, and hands them to
 * the listener as DeviceBDTaskInfo objects. getTask writes the endpoint chosen by cloudType into
 * the inherited url field, signals onStart, posts a list command and, on a true result, decodes
 * data with Gson.
 */
package com.lenovo.smartpan.model.oneos.api.baidu;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.baidu.DeviceBDTaskInfo;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSBDGetTaskAPI extends OneOSBaseAPI {
	private static final String TAG = "OneOSBDGetTaskAPI";

	public interface OnGetTaskListener {
		void onStart(String url);

		void onSuccess(String url,ArrayList<DeviceBDTaskInfo> taskList);

		void onFailure(String url, int errorNo, String strMsg);
	}

	private OnGetTaskListener onListener;
	// 0: Baidu net disk, 1: Tianyi net disk
	private int cloudType = 0;

	/**
	 * As in the add-task API, the inherited session is replaced by the string from getSession().
	 */
	public OneOSBDGetTaskAPI(LoginSession session) {
		super(session);
		this.session = session.getSession();
	}

	public void setCloudType(int cloudType) {
		this.cloudType = cloudType;
	}

	public void setOnListener(OnGetTaskListener onListener) {
		this.onListener = onListener;
	}

	/**
	 * cloudType 0 or 1 selects the endpoint; other values keep the previous url. taskType and
	 * taskStatus are sent unchanged as type and status.
	 */
	public void getTask(int taskType, int taskStatus) {
		if (this.cloudType == 0) {
			url = genOneOSAPIUrl("/oneapi/app/netdisk/baidu");
		} else if (this.cloudType == 1) {
			url = genOneOSAPIUrl("/oneapi/app/netdisk/tianyi");
		}
		if (onListener != null) {
			onListener.onStart(url);
		}

		Map<String, Object> params = new HashMap<>();
		params.put("type", taskType);
		params.put("status", taskStatus);

		httpUtils.postJson(url,
			new RequestBody("list", session, params), new OnHttpListener() {
				@Override
				public void onSuccess(Object response) {
					try {
						JSONObject jsonObject = new JSONObject(String
							.valueOf(response));
						boolean result = jsonObject.getBoolean("result");
						if (result) {
							// The TypeToken keeps the element type List<DeviceBDTaskInfo> at
							// runtime so Gson builds task objects instead of generic maps; a
							// missing data key throws JSONException and is reported as
							// ERR_JSON_EXCEPTION.
							Type type = new TypeToken<List<DeviceBDTaskInfo>>() {
							}.getType();
							ArrayList<DeviceBDTaskInfo> list = (ArrayList<DeviceBDTaskInfo>) GsonUtils
								.decodeJSON(jsonObject.getString("data"), type);
							onListener.onSuccess(url, list);
						} else {
							// The error is read as a nested object; its code and msg must both be
							// present or the catch below reports a JSON error instead.
							JSONObject error = jsonObject
								.getJSONObject("error");
							int errorCode = error.getInt("code");
							String msg = error.getString("msg");
							onListener.onFailure(url, errorCode, msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						onListener.onFailure(url,
							HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication
							.getAppContext().getResources().getString(
								R.string.error_json_exception));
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
