/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.userauth;

import com.lenovo.lsf.lenovoid.OnAuthenListener;
import com.lenovo.lsf.lenovoid.OnSTInfoListener;
import com.lenovo.lsf.lenovoid.STInfo;

/** Hands a ticket result on as (success, ticket or error code). */
class AuthenListenerAdapter implements OnSTInfoListener {
    private final UserAuthManager manager;
    private final OnAuthenListener listener;

    AuthenListenerAdapter(UserAuthManager manager, OnAuthenListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onFinished(STInfo stInfo) {
        if (listener != null) {
            listener.onFinished(stInfo.isStinfo(), stInfo.isStinfo() ? stInfo.getSt() : stInfo.getErrorCode());
        }
    }
}
