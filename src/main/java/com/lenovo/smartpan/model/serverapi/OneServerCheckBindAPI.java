/*
 * Asks the cloud service whether each of a list of device serial numbers is bound, and turns the
 * JSON reply into DeviceBindInfo objects for a listener. The caller builds the object with a token
 * and serial list, sets an OnListDeviceListener, then calls list(). list() stores the url field,
 * reports onStart, and issues a GET through httpUtils. The callback reads the same url field and
 * parses the reply. A true "result" produces onSuccess with the parsed list, a false one passes
 * the server's error code and message to onFailure, and a malformed reply gives onFailure with -1.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.oneos.bean.DeviceBindInfo;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneNas(智云)查询设备绑定信息 API
 */

public class OneServerCheckBindAPI extends OneServerBaseAPI{
    //OneNas(智云)链接地址
    private String url;
    private String accessToken;
    /**
     * Serial numbers to query; sent as a URL-encoded JSON array, or as "[]" when EmptyUtils
     * reports the list empty.
     */
    private ArrayList<String> snList;
    private static final String TAG = "OneServerCheckBindAPI";

    /**
     * Callback contract for list(): onStart fires before the request, then one of onSuccess or
     * onFailure per response, each tagged with the request url.
     */
    public interface OnListDeviceListener {
        void onStart(String url);
        void onSuccess(String url, ArrayList<DeviceBindInfo> mDeviceBindInfoList);
        void onFailure(String url, int errorNo, String strMsg);
    }

    private OnListDeviceListener onListDeviceListener;

    /**
     * 构造方法
     * @param accessToken .
     */
    public OneServerCheckBindAPI(String accessToken, ArrayList<String> snList){
        this.accessToken = accessToken;
        this.snList = snList;
    }

    public void setOnListDeviceListener(OnListDeviceListener onListDeviceListener) {
        this.onListDeviceListener = onListDeviceListener;
    }

    public void list() {
        url = "https://nas-cloud.example/oneserver/api/v1/device/info";
        if (null != onListDeviceListener) {
            onListDeviceListener.onStart(url);
        }
        // Default used when the list is empty; it is also kept if UTF-8 encoding throws, so the
        // request still goes out with an empty array.
        String snInfo = "[]";
        if (!EmptyUtils.isEmpty(snList)) {
            try {
                // If the JSON text is ["A1","B2"], it becomes %5B%22A1%22%2C%22B2%22%5D, so
                // brackets, quotes and commas survive in the query string.
                snInfo = URLEncoder.encode(GsonUtils.encodeJSON(snList), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        httpUtils.get(url + "?token=" + accessToken + "&sn=" + snInfo, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String strResult) {
                Log.d(TAG, "result = " + strResult);
                // Nothing is parsed when no listener is set, so the response is only logged.
                if (null != onListDeviceListener) {
                    try {
                        // Fallback model and product applied to any entry that has no "device"
                        // object.
                        String model = "L-SSC201-00/41/42";
                        String product = "T1";
                        JSONObject obj = new JSONObject(strResult);
                        boolean result = obj.getBoolean("result");
                        ArrayList<DeviceBindInfo> mDeviceBindInfoList = new ArrayList<>();
                        if (result) {
                            JSONArray data = obj.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject temp = data.getJSONObject(i);
                                String sn = temp.getString("sn");
                                boolean bind = temp.getBoolean("bind");
                                // model and product live outside the loop, so the else branch must
                                // reset them; without it an entry lacking "device" would inherit
                                // the previous entry's values.
                                if (temp.has("device")) {
                                    JSONObject device = temp.getJSONObject("device");
                                    model = device.getString("model");
                                    product = device.getString("product");
                                } else {
                                    model = "L-SSC201-00/41/42";
                                    product = "T1";
                                }

                                DeviceBindInfo mDeviceBindInfo = new DeviceBindInfo(sn, bind, model, product);
                                mDeviceBindInfoList.add(mDeviceBindInfo);
                            }
                            // Called even when "data" is empty, giving an empty list; a missing
                            // "data", "sn" or "bind" key throws instead and ends in onFailure with
                            // -1.
                            onListDeviceListener.onSuccess(url, mDeviceBindInfoList);
                        } else {
                            JSONObject error = obj.getJSONObject("error");
                            String strMsg = error.getString("msg");
                            int errorNo = obj.getJSONObject("error").getInt("code");
                            onListDeviceListener.onFailure(url, errorNo, strMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // -1 with the parser's message signals a malformed reply rather than a
                        // server-reported error.
                        onListDeviceListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (null != onListDeviceListener) {
                    onListDeviceListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }
}
