// Stand-in for the pay SDK (com.smartlenovo.paysdk), written from its callers; billing that answers unpaid.
package com.smartlenovo.paysdk.request;

/**
 * Stand-in for the pay SDK (com.smartlenovo.paysdk): one page of the product list: at most
 * limit products, skipping the first offset.
 */
public class LVProductsRequest {

    private final int limit;
    private final int offset;

    public LVProductsRequest(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
