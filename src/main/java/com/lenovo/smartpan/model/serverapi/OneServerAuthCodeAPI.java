/*
 * Asks the server to generate a code for a named client and reports that code to an
 * OnGenCodeListener. genCode signs a fresh random value through VerifyUtils and posts name,
 * random, sign and a fixed client type. It then reads "data.code" from a successful reply, or the
 * error code and message from a failed one. Unparseable replies become failures with -1, and
 * transport failures pass through unchanged.
 */
package com.lenovo.smartpan.model.serverapi;

import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.utils.VerifyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerAuthCodeAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerAuthCodeAPI";
    private String name;
    public OneServerAuthCodeAPI(String name) {
        this.name = name;
    }

    private OnGenCodeListener genCodeListener;
    public void setGenCodeListener(OnGenCodeListener listener) {
        this.genCodeListener = listener;
    }

    private String url;
    public void genCode() {
        url = "https://nas-cloud.example/oneserver/api/v1/auth/gen/code";
        Map<String, String> params = new HashMap<>();
        // The random value is created once, and the same value is both sent and used to compute
        // sign, so the two always match within one request.
        String random = VerifyUtils.random();
        String sign = VerifyUtils.sign(random);
        params.put("name", name);
        params.put("random", random);
        params.put("sign", sign);
        // The client type is always sent as "tv".
        params.put("client", "tv");
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (genCodeListener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("result")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data != null) {
                                // A reply without a code field makes getString throw, which is
                                // reported as onFailure with -1.
                                String code = data.getString("code");
                                genCodeListener.onSuccess(url, code);
                            }
                        } else {
                            String errMsg = jsonObject.getJSONObject("error").getString("msg");
                            int errCode = jsonObject.getJSONObject("error").getInt("code");
                            genCodeListener.onFailure(url, errCode, errMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        genCodeListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (genCodeListener != null) {
                    genCodeListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
        // onStart is reported only after post has been called, not before the request is issued.
        if (genCodeListener != null) {
            genCodeListener.onStart(url);
        }
    }

    public interface OnGenCodeListener {
        void onStart(String url);
        void onSuccess(String url, String code);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
