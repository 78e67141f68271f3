// Stand-in for the pay SDK (com.smartlenovo.paysdk), written from its callers; billing that answers unpaid.
package com.smartlenovo.paysdk.request;

import com.smartlenovo.paysdk.bean.LVInvoice;
import com.smartlenovo.paysdk.bean.LVOrder;

/**
 * Stand-in for the pay SDK (com.smartlenovo.paysdk): payment of an order, with the invoice
 * wish.
 */
public class LVPayRequest {

    private final LVOrder order;
    private final LVInvoice invoice;

    public LVPayRequest(LVOrder order, LVInvoice invoice) {
        this.order = order;
        this.invoice = invoice;
    }

    public LVOrder getOrder() {
        return order;
    }

    public LVInvoice getInvoice() {
        return invoice;
    }
}
