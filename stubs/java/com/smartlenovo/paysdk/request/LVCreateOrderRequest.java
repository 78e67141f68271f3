// Stand-in for the pay SDK (com.smartlenovo.paysdk), written from its callers; billing that answers unpaid.
package com.smartlenovo.paysdk.request;

/**
 * Stand-in for the pay SDK (com.smartlenovo.paysdk): a new order: product (epack id), count,
 * the buying device (md5 id, model), the account id and an extra JSON string kept with the order.
 */
public class LVCreateOrderRequest {

    private final String epackId;
    private final int count;
    private final String deviceId;
    private final String deviceModel;
    private final String accountId;
    private final String extra;

    public LVCreateOrderRequest(String epackId, int count, String deviceId, String deviceModel,
                                String accountId, String extra) {
        this.epackId = epackId;
        this.count = count;
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
        this.accountId = accountId;
        this.extra = extra;
    }

    public String getEpackId() {
        return epackId;
    }

    public int getCount() {
        return count;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getExtra() {
        return extra;
    }
}
