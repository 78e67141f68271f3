/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid;

public interface OnAuthenListener {
    /** success: the ticket in data; failure: the error code in data. */
    void onFinished(boolean success, String data);
}
