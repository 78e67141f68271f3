/*
 * Wraps the /jsonrpc endpoint for listing and operating on aria download tasks. A caller first
 * picks a list with initAriaCmdParam, which stores an AriaCmd in ariaCmd, and then calls
 * getTaskList to post it. doOperateAriaTask posts a caller-built command instead and leaves
 * ariaCmd untouched. Both methods share the url field and one OnTaskListener, and they hand it the
 * raw string under the reply's "result" key, so decoding into AriaInfo objects is left to the
 * caller or to getAriaList. Failures report the transport's code, or -1 for a reply without a
 * usable "result".
 */
package com.lenovo.smartpan.model.oneos.api.download;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.aria.AriaCmd;
import com.lenovo.smartpan.model.oneos.aria.AriaInfo;
import com.lenovo.smartpan.model.oneos.aria.AriaUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSAriaTaskAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSAriaTaskAPI";
    /**
     * Command that getTaskList posts. It stays null until initAriaCmdParam is called with 0, 1 or
     * 2.
     */
    private AriaCmd ariaCmd;
    private OnTaskListener listener;

    public interface OnTaskListener {
        void onFailure(String url, int errorNo, String errorMsg);

        void onStart(String url);

        void onSuccess(String url, String result);
    }

    public OneOSAriaTaskAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Index 0, 1 and 2 select the waiting, active and stopped lists. The waiting and stopped
     * commands request entries from offset 0 with a count of 1000. The active command sets
     * neither, so it keeps whatever a new AriaCmd starts with. Any other index leaves the previous
     * ariaCmd in place.
     */
    public void initAriaCmdParam(int index) {
        if (index == 0) {
            this.ariaCmd = new AriaCmd();
            this.ariaCmd.setEndUrl("/jsonrpc");
            this.ariaCmd.setAction(AriaCmd.AriaAction.GET_WAITING_LIST);
            this.ariaCmd.setOffset(0);
            this.ariaCmd.setCount(1000);
            this.ariaCmd.setContents(AriaUtils.ARIA_PARAMS_GET_LIST);
        } else if (1 == index) {
            this.ariaCmd = new AriaCmd();
            this.ariaCmd.setEndUrl("/jsonrpc");
            this.ariaCmd.setAction(AriaCmd.AriaAction.GET_ACTIVE_LIST);
            this.ariaCmd.setContents(AriaUtils.ARIA_PARAMS_GET_LIST);
        } else if (2 == index) {
            this.ariaCmd = new AriaCmd();
            this.ariaCmd.setEndUrl("/jsonrpc");
            this.ariaCmd.setAction(AriaCmd.AriaAction.GET_STOP_LIST);
            this.ariaCmd.setCount(1000);
            this.ariaCmd.setOffset(0);
            this.ariaCmd.setContents(AriaUtils.ARIA_PARAMS_GET_LIST);
        }
    }

    /**
     * Requires an earlier initAriaCmdParam call with 0, 1 or 2. While ariaCmd is still null, the
     * first line throws NullPointerException.
     */
    public void getTaskList() {
        this.url = genOneOSAPIUrl(this.ariaCmd.getEndUrl());
        try {
            this.httpUtils.postJsonAria(this.url, this.ariaCmd.toJsonParam(), new OnHttpListener<String>() {
                @Override
                public void onSuccess(String data) {
                    if (OneOSAriaTaskAPI.this.listener != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // A missing or JSON-null "result" key, or a body that is not JSON,
                            // falls through to onFailure with -1. A present value is passed on as
                            // text without being decoded.
                            if (!jsonObject.isNull("result")) {
                                String strList = jsonObject.getString("result");
                                OneOSAriaTaskAPI.this.listener.onSuccess(OneOSAriaTaskAPI.this.url, strList);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        OneOSAriaTaskAPI.this.listener.onFailure(OneOSAriaTaskAPI.this.url, -1, "Invalid response data");
                    }
                }

                @Override
                public void onFailure(Throwable e, int errorNo, String strMsg) {
                    String tag = OneOSAriaTaskAPI.TAG;
                    Log.e(tag, "Response Data: " + errorNo + " : " + strMsg);
                    if (OneOSAriaTaskAPI.this.listener != null) {
                        OneOSAriaTaskAPI.this.listener.onFailure(OneOSAriaTaskAPI.this.url, errorNo, strMsg);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        // As in the other aria calls, onStart comes after the post. It also fires when toJsonParam
        // or postJsonAria threw.
        OnTaskListener onTaskListener = this.listener;
        if (onTaskListener != null) {
            onTaskListener.onStart(this.url);
        }
    }

    /**
     * Posts the given command to its own end URL and reports the raw "result" string the same way
     * getTaskList does. It overwrites the shared url field but not ariaCmd.
     */
    public void doOperateAriaTask(AriaCmd ariaCmd) {
        this.url = genOneOSAPIUrl(ariaCmd.getEndUrl());
        try {
            this.httpUtils.postJsonAria(this.url, ariaCmd.toJsonParam(), new OnHttpListener<String>() {
                @Override
                public void onSuccess(String data) {
                    if (OneOSAriaTaskAPI.this.listener != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (!jsonObject.isNull("result")) {
                                String result = jsonObject.getString("result");
                                OneOSAriaTaskAPI.this.listener.onSuccess(OneOSAriaTaskAPI.this.url, result);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        OneOSAriaTaskAPI.this.listener.onFailure(OneOSAriaTaskAPI.this.url, -1, "Invalid response data");
                    }
                }

                @Override
                public void onFailure(Throwable e, int errorNo, String strMsg) {
                    String tag = OneOSAriaTaskAPI.TAG;
                    Log.e(tag, "Response Data: " + errorNo + " : " + strMsg);
                    if (OneOSAriaTaskAPI.this.listener != null) {
                        OneOSAriaTaskAPI.this.listener.onFailure(OneOSAriaTaskAPI.this.url, errorNo, strMsg);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        OnTaskListener onTaskListener = this.listener;
        if (onTaskListener != null) {
            onTaskListener.onStart(this.url);
        }
    }

    /**
     * Decodes a JSON array string, such as the one getTaskList passes to onSuccess, into AriaInfo
     * objects with Gson. If Gson throws JsonSyntaxException, the newly created empty list is
     * returned instead of an exception.
     */
    private ArrayList<AriaInfo> getAriaList(String strTaskList) {
        Type listType = new TypeToken<List<AriaInfo>>() {
        }.getType();
        ArrayList<AriaInfo> listTask = new ArrayList<>();
        try {
            return (ArrayList) GsonUtils.decodeJSON(strTaskList, listType);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return listTask;
        }
    }
}
