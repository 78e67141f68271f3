// Stand-in for the pay SDK (com.smartlenovo.paysdk), written from its callers; billing that answers unpaid.
package com.smartlenovo.paysdk.callback;

import com.smartlenovo.paysdk.bean.LVProduct;

import java.util.List;

/**
 * Stand-in for the pay SDK (com.smartlenovo.paysdk): result of a product query.
 */
public interface LVProductsCallback {

    void onSuccess(List<LVProduct> result);

    void onFailed(int errorCode, String msg);
}
