// Stand-in for the pay SDK (com.smartlenovo.paysdk), written from its callers; billing that answers unpaid.
package com.smartlenovo.paysdk.bean;

/**
 * Stand-in for the pay SDK (com.smartlenovo.paysdk): a product on sale (an "epack"), with its
 * price as a decimal string.
 */
public class LVProduct {

    private final String epack_id;
    private final String actual_price;

    public LVProduct(String epackId, String actualPrice) {
        this.epack_id = epackId;
        this.actual_price = actualPrice;
    }

    public String getEpack_id() {
        return epack_id;
    }

    public String getActual_price() {
        return actual_price;
    }
}
