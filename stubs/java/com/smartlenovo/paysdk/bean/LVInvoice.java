// Stand-in for the pay SDK (com.smartlenovo.paysdk), written from its callers; billing that answers unpaid.
package com.smartlenovo.paysdk.bean;

/**
 * Stand-in for the pay SDK (com.smartlenovo.paysdk): invoice wish sent with a payment.
 */
public class LVInvoice {

    private final boolean needInvoice;

    private LVInvoice(boolean needInvoice) {
        this.needInvoice = needInvoice;
    }

    /** No invoice wanted. */
    public static LVInvoice noInvoice() {
        return new LVInvoice(false);
    }
}
