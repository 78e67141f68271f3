// Stand-in for the pay SDK (com.smartlenovo.paysdk), written from its callers; billing that answers unpaid.
package com.smartlenovo.paysdk.bean;

/**
 * Stand-in for the pay SDK (com.smartlenovo.paysdk): an order for count units of one product.
 */
public class LVOrder {

    private final String order_no;
    private final String epack_no;
    private final int count;
    private final String total_price;
    private final String account_id;

    public LVOrder(String orderNo, String epackNo, int count, String totalPrice,
                   String accountId) {
        this.order_no = orderNo;
        this.epack_no = epackNo;
        this.count = count;
        this.total_price = totalPrice;
        this.account_id = accountId;
    }

    public String getOrder_no() {
        return order_no;
    }

    public String getEpack_no() {
        return epack_no;
    }

    public int getCount() {
        return count;
    }

    public String getTotal_price() {
        return total_price;
    }

    public String getAccountId() {
        return account_id;
    }
}
