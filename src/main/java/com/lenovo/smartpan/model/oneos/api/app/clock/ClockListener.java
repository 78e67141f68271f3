/*
 * Callbacks reporting clock results: the read stat, a set confirmation, the fetched setting, an
 * update confirmation, or a failure.
 */
package com.lenovo.smartpan.model.oneos.api.app.clock;

import com.lenovo.smartpan.model.oneos.bean.ClockSetting;

public interface ClockListener {

    void onFailure(String url,int errorCode, String response);

    void getClockStat(String clockStat);

    void setClockStatSuccess();

    void getClockSetting(ClockSetting clockSetting);

    void updateClockSettingSuccess();
}
