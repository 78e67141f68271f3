// Stand-in for the pay SDK (com.smartlenovo.paysdk), written from its callers; billing that answers unpaid.
package com.smartlenovo.paysdk.callback;

import com.smartlenovo.paysdk.bean.LVOrder;

/**
 * Stand-in for the pay SDK (com.smartlenovo.paysdk): result of creating an order.
 */
public interface LVCreateOrderCallback {

    void onSuccess(LVOrder result);

    void onFailed(int errorCode, String msg);
}
