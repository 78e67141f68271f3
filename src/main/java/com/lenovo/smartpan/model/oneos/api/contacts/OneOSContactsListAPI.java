/*
 * Fetches one page of backed-up contacts for a given backup id synchronously, blocking the calling
 * thread in postSync. It reports through the listener and also returns whether the page was read.
 * list sends the page and id with a fixed page size and parses the reply. It decodes the
 * "contacts" array with Gson into ContactsBean objects and passes them on with the total, page
 * count and current page from the server.
 */
package com.lenovo.smartpan.model.oneos.api.contacts;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.backup.comcontacts.ContactsBean;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录    获取备份联系人列表（同步）
 */

public class OneOSContactsListAPI extends OneOSBaseAPI {
    private final static String TAG = OneOSContactsListAPI.class.getSimpleName();
    private OnRequestListener listener;

    public interface OnRequestListener {
        void onStart(String url);
        void onSuccess(String url, int total, int pages,int page,ArrayList<ContactsBean> contactsBeans);
        void onFailure(String url, int errorNo, String strMsg);
    }

    public OneOSContactsListAPI(LoginSession session) {
        super(session);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when a listener is set and the server answered with result true; with no
     * listener the reply is not parsed, and false comes back even if the server succeeded.
     */
    public boolean list(int page,int id) {
        boolean result = false;
        if (listener != null) {
            listener.onStart(url);
        }
        url = genOneOSAPIUrl("/oneapi/backup");
        Map<String, Object> data = new HashMap<>();
        data.put("cmd", "list");
        data.put("id", id);
        data.put("page", page);
        // The page size is fixed here at 200, so callers choose only the page and the id.
        data.put("num", 200);

        String responseContent = httpUtils.postSync(url, new RequestBody("contacts", session, data));

        if (listener != null){
            try {
                JSONObject jsonObject = new JSONObject(responseContent);
                if (jsonObject.getBoolean("result")) {
                    int total=0;
                    int pages=0;
                    int pageS=0;
                    ArrayList<ContactsBean> contactsBeans = new ArrayList<>();
                    JSONObject jsonData = jsonObject.getJSONObject("data");
                    Type type2 = new TypeToken<List<ContactsBean>>() {}.getType();
                    // Without a "contacts" key the call still counts as a success, and the
                    // listener gets zero for total, pages and page plus an empty list.
                    if (jsonData.has("contacts")) {
                        // The array is turned back into a string so that GsonUtils can decode it
                        // with the List<ContactsBean> type token. Once contacts is present, total,
                        // pages and page are all required, and a missing one throws into the
                        // catch.
                        contactsBeans = (ArrayList<ContactsBean>) GsonUtils.decodeJSON(String.valueOf(jsonData.getJSONArray("contacts")),type2);
                        total=jsonData.getInt("total");
                        pages=jsonData.getInt("pages");
                        pageS=jsonData.getInt("page");
                    }
                    listener.onSuccess(url,total,pages,pageS,contactsBeans);
                    result = true;
                } else {
                    JSONObject jsonError = jsonObject.getJSONObject("error");
                    int errorNo = jsonError.getInt("code");
                    String errorMsg = jsonError.getString("msg");
                    listener.onFailure(url, errorNo, errorMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure reports ERR_JSON_EXCEPTION and leaves the return value false.
                listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
            }
        }
        return result;
    }
}
