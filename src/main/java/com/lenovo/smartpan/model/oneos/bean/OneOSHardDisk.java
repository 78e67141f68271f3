package com.lenovo.smartpan.model.oneos.bean;

import java.io.Serializable;

/**
 * One disk or space of the device, as the space and SMART replies give it: name (e.g. "sda"),
 * slot (1 = disk A, 0 = disk B), temperature in degrees Celsius, capacity text (e.g. "1.8 TB"),
 * power-on time in hours, serial number, and total and used bytes.
 */
public class OneOSHardDisk implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private int slot = -1;
    private int tmp;
    private String capacity;
    private long time;
    private String serial;
    private long total;
    private long used;

    public OneOSHardDisk() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public int getTmp() {
        return tmp;
    }

    public void setTmp(int tmp) {
        this.tmp = tmp;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    @Override
    public String toString() {
        return "OneOSHardDisk{name='" + name + "', slot=" + slot + ", tmp=" + tmp + ", capacity='" + capacity
                + "', time=" + time + ", serial='" + serial + "', total=" + total + ", used=" + used + "}";
    }
}
