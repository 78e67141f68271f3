// Stand-in for the pay SDK (com.smartlenovo.paysdk), written from its callers; billing that answers unpaid.
package com.smartlenovo.paysdk.callback;

import com.smartlenovo.paysdk.bean.LVOrder;

/**
 * Stand-in for the pay SDK (com.smartlenovo.paysdk): result of paying an order: onSuccess only
 * for an order that is paid, onFailed otherwise.
 */
public interface LVCheckPayStatusCallback {

    void onSuccess(LVOrder result);

    void onFailed(int errorCode, String msg);
}
