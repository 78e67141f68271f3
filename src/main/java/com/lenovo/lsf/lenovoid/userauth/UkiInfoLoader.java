/*
 * Collects alias, gender and avatar for the signed-in user on a background thread and hands them
 * to an OnUkiInfoListener in a UkiInfo. run obtains a token through UserAuthManager.getStInfo,
 * then calls AuthRequestFactory.b for the profile and AuthRequestFactory.a for the avatar data,
 * both with the same token. When the profile request reports USS-0540, the token is renewed and
 * the profile is requested once more; any other error code, or a failed renewal, ends the run. A
 * result without an avatar bitmap is still delivered.
 */
package com.lenovo.lsf.lenovoid.userauth;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.lsf.lenovoid.OnSTInfoListener;
import com.lenovo.lsf.lenovoid.OnUkiInfoListener;
import com.lenovo.lsf.lenovoid.STInfo;
import com.lenovo.lsf.lenovoid.UkiInfo;
import com.lenovo.lsf.lenovoid.net.AuthRequestFactory;
import com.lenovo.lsf.lenovoid.net.AvatarInfo;
import com.lenovo.lsf.lenovoid.net.UserProfile;
import com.lenovo.lsf.lenovoid.utility.SystemUtils;

class UkiInfoLoader extends Thread {
    final Context context;
    final UserAuthManager manager;
    final OnUkiInfoListener listener;
    final String serviceId;

    UkiInfoLoader(UserAuthManager manager, Context context, String serviceId, OnUkiInfoListener listener) {
        this.manager = manager;
        this.context = context;
        this.serviceId = serviceId;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Unlike NameInfoLoader, renewal here is triggered by a failed call, not by an empty
        // token; an empty token from a successful call goes to the profile request as is.
        STInfo stInfo = this.manager.getStInfo(this.context, this.serviceId, false, (OnSTInfoListener) null, (Bundle) null);
        if (!stInfo.isStinfo()) {
            stInfo = this.manager.getStInfo(this.context, this.serviceId, true, (OnSTInfoListener) null, (Bundle) null);
        }
        UkiInfo ukiInfo = new UkiInfo();
        if (!stInfo.isStinfo()) {
            // Both attempts failed, so this fixed code replaces whatever error code getStInfo
            // returned.
            ukiInfo.setErrorcode("USS-C1000");
            this.listener.onResult(ukiInfo);
            return;
        }
        UserProfile userInfo = AuthRequestFactory.b(this.context, this.serviceId, stInfo.getSt());
        String errorCode = userInfo.a();
        if (!TextUtils.isEmpty(errorCode)) {
            // Only this one code, compared ignoring case, earns a retry, and the retry runs
            // exactly once with no further loop.
            if (!"USS-0540".equalsIgnoreCase(errorCode)) {
                ukiInfo.setErrorcode(errorCode);
                this.listener.onResult(ukiInfo);
                return;
            }
            stInfo = this.manager.getStInfo(this.context, this.serviceId, true, (OnSTInfoListener) null, (Bundle) null);
            if (!stInfo.isStinfo()) {
                ukiInfo.setErrorcode("USS-C1000");
                this.listener.onResult(ukiInfo);
                return;
            }
            // userInfo and stInfo are replaced, so the avatar request and the alias and gender
            // below use the renewed token and the second profile.
            userInfo = AuthRequestFactory.b(this.context, this.serviceId, stInfo.getSt());
            errorCode = userInfo.a();
            if (!TextUtils.isEmpty(errorCode)) {
                ukiInfo.setErrorcode(errorCode);
                this.listener.onResult(ukiInfo);
                return;
            }
        }
        AvatarInfo avatarInfo = AuthRequestFactory.a(this.context, this.serviceId, stInfo.getSt());
        String errorCode2 = avatarInfo.a();
        // An avatar error discards the profile data already fetched, and the listener gets only
        // the error code.
        if (!TextUtils.isEmpty(errorCode2)) {
            ukiInfo.setErrorcode(errorCode2);
            this.listener.onResult(ukiInfo);
            return;
        }
        ukiInfo.setAlias(userInfo.e());
        ukiInfo.setGender(userInfo.c());
        String avatarUrl = avatarInfo.b();
        Bitmap avatar = null;
        // SystemUtils.b is skipped for an empty URL, and a null bitmap from either case leaves the
        // avatar unset.
        if (!TextUtils.isEmpty(avatarUrl)) {
            avatar = SystemUtils.b(avatarUrl);
        }
        if (avatar != null) {
            ukiInfo.setAvatar(avatar);
        }
        this.listener.onResult(ukiInfo);
    }
}
