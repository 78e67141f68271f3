/*
 * Reads and changes the clock app's stat and its week and on/off time setting by posting JSON
 * requests to URLs built by genOneOSAPIUrl. Each public method builds a parameter map and sends it
 * with a command name inside a RequestBody. On reply it checks the boolean result field: true
 * leads to one success callback on the shared listener, false goes through returnError, and a
 * transport failure is forwarded as is. The listener must be set before any reply arrives, since
 * none of the callbacks check it for null.
 */
package com.lenovo.smartpan.model.oneos.api.app.clock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.ClockSetting;

import java.util.HashMap;
import java.util.Map;

public class OneSpaceClockAPI extends OneOSBaseAPI {
    private String TAG = OneSpaceClockAPI.class.getSimpleName();
    private ClockListener mClockListener;

    public OneSpaceClockAPI(LoginSession session) {
        super(session);
    }

    public void setClockListener(ClockListener clockListener) {
        mClockListener = clockListener;
    }

    /**
     * The caller's cmd becomes the request's command while pack selects the clock app; a reply
     * whose data holds {"stat": X} ends in getClockStat(X), and a reply with an empty data object
     * ends in setClockStatSuccess.
     */
    public void getClockStat(String cmd) {
        String url = genOneOSAPIUrl("/oneapi/v1/app");
        Map<String, Object> params = new HashMap<>();
        params.put("pack", "clock");
        httpUtils.postJson(url, new RequestBody(cmd, session, params), new OnHttpListener<String>() {

            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject = JSON.parseObject(response);
                if (jsonObject.getBoolean("result")) {
                    JSONObject data = JSON.parseObject(jsonObject.getString("data"));
                    // an empty data object means the stat was set rather than queried
                    if (data.isEmpty()) {
                        mClockListener.setClockStatSuccess();
                    } else {
                        String stat = data.getString("stat");
                        mClockListener.getClockStat(stat);
                    }
                } else {
                    returnError(url, jsonObject.getString("error"));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                mClockListener.onFailure(url, errorNo, strMsg);
            }
        });
    }

    /**
     * Sends getSetting with no parameters and builds a ClockSetting from data; fastjson's
     * getIntValue yields 0 when week is absent, and missing times are passed on as null.
     */
    public void getClockSetting() {
        String url = genOneOSAPIUrl("/oneapi/v1/app/clock");
        Map<String, Object> params = new HashMap<>();
        httpUtils.postJson(url, new RequestBody("getSetting", session, params), new OnHttpListener<String>() {

            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject = JSON.parseObject(response);
                if (jsonObject.getBoolean("result")) {
                    JSONObject data = JSON.parseObject(jsonObject.getString("data"));
                    int week = data.getIntValue("week");
                    String timeOn = data.getString("time_on");
                    String timeOff = data.getString("time_off");
                    ClockSetting clockSetting = new ClockSetting(week, timeOn, timeOff);
                    mClockListener.getClockSetting(clockSetting);
                } else {
                    returnError(url, jsonObject.getString("error"));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                mClockListener.onFailure(url, errorNo, strMsg);
            }
        });
    }

    /**
     * Sends the three ClockSetting values as time_on, time_off and week under setSetting; only the
     * result flag is read from the reply.
     */
    public void updateClockSetting(ClockSetting clockSetting) {
        String url = genOneOSAPIUrl("/oneapi/v1/app/clock");
        Map<String, Object> params = new HashMap<>();
        params.put("time_on",clockSetting.getTimeOn());
        params.put("time_off",clockSetting.getTimeOff());
        params.put("week",clockSetting.getWeek());
        httpUtils.postJson(url, new RequestBody("setSetting", session, params), new OnHttpListener<String>() {

            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject = JSON.parseObject(response);
                if (jsonObject.getBoolean("result")) {
                    mClockListener.updateClockSettingSuccess();
                } else {
                    returnError(url, jsonObject.getString("error"));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                mClockListener.onFailure(url, errorNo, strMsg);
            }
        });

    }

    /**
     * Parses the server's error value as its own JSON object, so it works whether it arrives as a
     * nested object or as a JSON string; a missing code becomes 0.
     */
    private void returnError(String url, String errorMsg) {
        JSONObject object = JSON.parseObject(errorMsg);
        int errorCode = object.getIntValue("code");
        String msg = object.getString("msg");
        mClockListener.onFailure(url, errorCode, msg);
    }

}
