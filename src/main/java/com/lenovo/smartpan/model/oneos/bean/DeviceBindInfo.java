package com.lenovo.smartpan.model.oneos.bean;

/**
 * Bind state of one device serial as the cloud reports it (OneServerCheckBindAPI), with the
 * device's model and product for the bind list.
 */
public class DeviceBindInfo {
    private String sn;
    private boolean bind;
    private String model;
    private String product;

    public DeviceBindInfo(String sn, boolean bind, String model, String product) {
        this.sn = sn;
        this.bind = bind;
        this.model = model;
        this.product = product;
    }

    public String getSn() {
        return sn;
    }

    public boolean isBind() {
        return bind;
    }

    public String getModel() {
        return model;
    }

    public String getProduct() {
        return product;
    }

    @Override
    public String toString() {
        return "DeviceBindInfo{sn='" + sn + "', bind=" + bind + ", model='" + model + "', product='" + product + "'}";
    }
}
