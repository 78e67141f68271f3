/*
 * Fetches the signed-in user's first and last name on a background thread and delivers them to an
 * OnUkiInfoListener inside a UkiInfo. run gets a token from UserAuthManager.getStInfo, passes it
 * to AuthRequestFactory.c, and copies the name fields of the returned UserProfile. Each branch of
 * run ends in one onResult call, carrying either an error code or the names, made on this loader's
 * thread.
 */
package com.lenovo.lsf.lenovoid.userauth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.lsf.lenovoid.OnSTInfoListener;
import com.lenovo.lsf.lenovoid.OnUkiInfoListener;
import com.lenovo.lsf.lenovoid.STInfo;
import com.lenovo.lsf.lenovoid.UkiInfo;
import com.lenovo.lsf.lenovoid.net.AuthRequestFactory;
import com.lenovo.lsf.lenovoid.net.UserProfile;

class NameInfoLoader extends Thread {
    final Context context;
    final UserAuthManager manager;
    final OnUkiInfoListener listener;
    final String serviceId;

    NameInfoLoader(UserAuthManager manager, Context context, String serviceId, OnUkiInfoListener listener) {
        this.manager = manager;
        this.context = context;
        this.serviceId = serviceId;
        this.listener = listener;
    }

    @Override
    public void run() {
        UkiInfo ukiInfo = new UkiInfo();
        // The null listener selects the branches of getStInfo that return the STInfo directly
        // rather than through a callback, and renew=false allows a cached token.
        STInfo stInfo = this.manager.getStInfo(this.context, this.serviceId, false, (OnSTInfoListener) null, (Bundle) null);
        if (!stInfo.isStinfo()) {
            ukiInfo.setErrorcode(stInfo.getErrorCode());
            this.listener.onResult(ukiInfo);
            return;
        }
        // A successful call that returns an empty token triggers one forced renewal; a failed
        // first call has already returned above.
        if (TextUtils.isEmpty(stInfo.getSt())) {
            stInfo = this.manager.getStInfo(this.context, this.serviceId, true, (OnSTInfoListener) null, (Bundle) null);
        }
        if (!stInfo.isStinfo()) {
            ukiInfo.setErrorcode(stInfo.getErrorCode());
            this.listener.onResult(ukiInfo);
        } else if (TextUtils.isEmpty(stInfo.getSt())) {
            // Still empty after renewal: a fixed code is reported because there is no token to
            // send.
            ukiInfo.setErrorcode("USS-C0208");
            this.listener.onResult(ukiInfo);
        } else {
            UserProfile nameInfo = AuthRequestFactory.c(this.context, this.serviceId, stInfo.getSt());
            String errorCode1 = nameInfo.a();
            // A non-empty a() is passed on as the error code, and the names are left unset.
            if (!TextUtils.isEmpty(errorCode1)) {
                ukiInfo.setErrorcode(errorCode1);
                this.listener.onResult(ukiInfo);
                return;
            }
            ukiInfo.setFirstName(nameInfo.b());
            ukiInfo.setLastName(nameInfo.d());
            this.listener.onResult(ukiInfo);
        }
    }
}
