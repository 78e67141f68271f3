/*
 * Queues upload and download transfer tasks for one of two cloud drives, chosen by cloudType, by
 * posting upload or download commands to the matching endpoint. Each call writes the endpoint into
 * the inherited url field, signals onStart, posts, and then reports onSuccess or onFailure with
 * that url. Replies are parsed with org.json, so a missing or unparsable result, code or msg
 * raises JSONException, which is reported as ERR_JSON_EXCEPTION with a localized message.
 */
package com.lenovo.smartpan.model.oneos.api.baidu;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.baidu.AddTaskBean;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOSBDAddTaskAPI extends OneOSBaseAPI {
	private static final String TAG = "OneOSBDAddTaskAPI";

	public interface OnGetTaskListener {
		void onStart(String url);

		void onSuccess(String url);

		void onFailure(String url, int errorNo, String strMsg);
	}

	private OnGetTaskListener onListener;
	// 0: Baidu net disk, 1: Tianyi net disk
	private int cloudType = 0;

	/**
	 * Replaces whatever the superclass stored in session with the string from getSession(), which
	 * then goes into each RequestBody.
	 */
	public OneOSBDAddTaskAPI(LoginSession session) {
		super(session);
		this.session = session.getSession();
	}

	public void setOnListener(OnGetTaskListener onListener) {
		this.onListener = onListener;
	}

	/**
	 * 0 and 1 select one of the two endpoints; any other value leaves url as set by an earlier
	 * call or as initialised.
	 */
	public void setCloudType(int cloudType) {
		this.cloudType = cloudType;
	}

	public void addUpload(ArrayList<String> path, String toDir) {
		if (this.cloudType == 0) {
			url = genOneOSAPIUrl("/oneapi/app/netdisk/baidu");
		} else if (this.cloudType == 1) {
			url = genOneOSAPIUrl("/oneapi/app/netdisk/tianyi");
		}
		if (onListener != null) {
			onListener.onStart(url);
		}

		Map<String, Object> params = new HashMap<>();
		params.put("path", path);
		// For type 0 to_dir is always sent, even when null; for type 1 it is sent only when
		// EmptyUtils reports it non-empty, and other types omit it.
		if (this.cloudType == 0) {
			params.put("to_dir", toDir);
		} else if (this.cloudType == 1) {
			if (!EmptyUtils.isEmpty(toDir)) {
				params.put("to_dir", toDir);
			}
		}

		httpUtils.postJson(url, new RequestBody("upload", session, params),
			new OnHttpListener() {
				@Override
				public void onSuccess(Object response) {
					try {
						JSONObject jsonObject = new JSONObject(String
							.valueOf(response));

						boolean result = jsonObject.getBoolean("result");
						if (result) {
							// The success path calls onListener without the null check used for
							// onStart and onFailure, so a listener must be set before a reply
							// arrives.
							onListener.onSuccess(url);
						} else {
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

	public void addDownload(ArrayList<AddTaskBean> addTaskBeen, String toDir) {
		if (this.cloudType == 0) {
			url = genOneOSAPIUrl("/oneapi/app/netdisk/baidu");
		} else if (this.cloudType == 1) {
			url = genOneOSAPIUrl("/oneapi/app/netdisk/tianyi");
		}
		if (onListener != null) {
			onListener.onStart(url);
		}

		Map<String, Object> params = new HashMap<>();
		params.put("to_dir", toDir);

		// The task beans are encoded to text with Gson and parsed back into an org.json JSONArray
		// for the files value; if that parse fails the request is still sent without files.
		String json = GsonUtils.encodeJSON(addTaskBeen);
		try {
			JSONArray jsonArray = new JSONArray(json);
			params.put("files", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		httpUtils.postJson(url,
			new RequestBody("download", session, params), new OnHttpListener() {
				@Override
				public void onSuccess(Object response) {
					try {
						JSONObject jsonObject = new JSONObject(String
							.valueOf(response));
						boolean result = jsonObject.getBoolean("result");
						if (result) {
							onListener.onSuccess(url);
						} else {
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
