// Stand-in for the pay SDK (com.smartlenovo.paysdk), written from its callers; billing that answers unpaid.
package com.smartlenovo.paysdk.callback;

/**
 * Stand-in for the pay SDK (com.smartlenovo.paysdk): result of a call that returns no data.
 */
public interface LVWithoutDataCallback {

    void onSuccess();

    void onFailed(int errorCode, String msg);
}
