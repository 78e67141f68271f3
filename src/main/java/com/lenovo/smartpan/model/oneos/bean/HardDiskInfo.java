package com.lenovo.smartpan.model.oneos.bean;

import java.io.Serializable;

/**
 * One hard disk as the device reports it in its disk-group and SMART replies: slot (1 = disk A,
 * 0 = disk B), device name (e.g. "sda", also listed in the group's new-disk names), serial number,
 * model, capacity text (e.g. "sda [1.8 TB]" or "2 TB") and status ("online", "new", ...).
 */
public class HardDiskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int slot = -1;
    private String name;
    private String sn;
    private String model;
    private String capacity;
    private String status;

    public HardDiskInfo() {
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "HardDiskInfo{slot=" + slot + ", name='" + name + "', sn='" + sn + "', model='" + model
                + "', capacity='" + capacity + "', status='" + status + "'}";
    }
}
