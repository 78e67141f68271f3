/*
 * Requests a page of contacts backup records, optionally narrowed by a filter map, and delivers
 * them sorted through a listener. records builds the "records" command with page and num, posts it
 * asynchronously, and calls onStart. When the reply arrives, the "records" array is decoded with
 * Gson into BackupRecordsItem objects, sorted with OneOSBackupTimeComparator and handed to
 * onSuccess. Server errors, transport failures and unparsable bodies all go to onFailure.
 */
package com.lenovo.smartpan.model.oneos.api.contacts;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.backup.comcontacts.BackupRecordsItem;
import com.lenovo.smartpan.model.comp.OneOSBackupTimeComparator;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOSContactsRecordsAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSContactsRecordsAPI.class.getSimpleName();
    /**
     * Optional; when it is null the records are neither decoded nor sorted.
     */
    private OnRequestListener listener;

    public OneOSContactsRecordsAPI(LoginSession session) {
        super(session);
    }

    public interface OnRequestListener {
        void onStart(String url);
        void onSuccess(String url, ArrayList<BackupRecordsItem> backRecordsList);
        void onFailure(String url, int errorNo, String strMsg);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    /**
     * 获取通讯录备份记录，按时间排序
     */
    public void records(int page, int num, Map<String,Object> status) {
        // This shares the inherited url field, so a second records call on this instance before
        // the first reply arrives changes the url that both callbacks report.
        url = genOneOSAPIUrl("/oneapi/backup");
        Map<String, Object> data = new HashMap<>();
        data.put("cmd", "records");
        data.put("page", page);
        data.put("num", num);
        // The filter key is sent only for a non-null, non-empty map; a null map and an empty map
        // both produce an unfiltered request.
        if (status!=null ){
            if (!status.isEmpty()){
                data.put("filter", status);
            }
        }


        httpUtils.postJson(url,new RequestBody("contacts", session, data), new OnHttpListener<String>() {

            @Override
            public void onSuccess(String response) {
                if (listener != null){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("result")) {
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            // Both "data" and its "records" array are required on success; if
                            // either is missing, the JSONException path reports ERR_JSON_EXCEPTION
                            // instead.
                            JSONArray jsonArray = jsonData.getJSONArray("records");
                            Type type = new TypeToken<List<BackupRecordsItem>>() {}.getType();
                            ArrayList<BackupRecordsItem> list = (ArrayList<BackupRecordsItem>) GsonUtils.decodeJSON(String.valueOf(jsonArray), type);
                            // Sorting happens in the callback before delivery, so on success the
                            // listener receives the list already ordered by the comparator.
                            Collections.sort(list, new OneOSBackupTimeComparator());
                            listener.onSuccess(url, list);
                        } else {
                            JSONObject jsonError = jsonObject.getJSONObject("error");
                            int errorNo = jsonError.getInt("code");
                            String errorMsg = jsonError.getString("msg");
                            listener.onFailure(url, errorNo, errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t,int errorNo, String strMsg) {
                // Transport-level failures are logged and then forwarded unchanged, with the error
                // number and message supplied by httpUtils.
                Log.e(TAG,"Response Data: ErrorNo=" + errorNo + " ; ErrorMsg=" + strMsg);
                if (listener != null){
                    listener.onFailure(url, errorNo, strMsg);

                }
            }

        });

        if (listener != null){
            listener.onStart(url);
        }
    }

}
