/*
 * Carries one device row for ORMLite, plus two flags that only screens use. ORMLite loads rows
 * through the no-arg constructor, since no other constructor exists. Java serialization writes
 * every non-static field, so a device passed in an intent keeps its selection and bind flags.
 * equals and hashCode both read only sn, so a HashSet or a list lookup treats two copies with the
 * same sn as one device.
 */
package com.lenovo.smartpan.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Row class for table "device_info": a device of the user, looked up by sn. wanIp is the
 * remote-access (virtual) address, lanIp the address in the local network; lan tells which one
 * the session uses. Serializable because screens pass it in intents. Two devices are equal when
 * their sn is.
 */
@DatabaseTable(tableName = "device_info")
public class DeviceInfo implements Serializable {
    /**
     * Fixed so that adding or removing fields does not change the stream id and make older
     * serialized copies fail to read.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Column names used by the annotations below and open to query code; each string names a
     * column in tables already on the phone, so changing one breaks reading them.
     */
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_DOMAIN = "domain";
    public static final String COLUMNNAME_WANIP = "wanIp";
    public static final String COLUMNNAME_LANIP = "lanIp";
    public static final String COLUMNNAME_LANPORT = "lanPort";
    /**
     * The column is isLan while the field is lan, so queries must use this constant.
     */
    public static final String COLUMNNAME_LAN = "isLan";
    public static final String COLUMNNAME_ADMIN = "admin";
    public static final String COLUMNNAME_NAME = "name";
    public static final String COLUMNNAME_VERSION = "version";
    public static final String COLUMNNAME_VERNO = "verno";
    public static final String COLUMNNAME_PRODUCT = "product";
    public static final String COLUMNNAME_MODEL = "model";
    public static final String COLUMNNAME_MAC = "mac";
    public static final String COLUMNNAME_TIME = "time";

    /**
     * Filled by the database on insert; useGetSet makes ORMLite go through getId and setId.
     */
    @DatabaseField(generatedId = true, columnName = COLUMNNAME_ID, useGetSet = true)
    private Long id;
    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;
    @DatabaseField(columnName = COLUMNNAME_DOMAIN)
    private String domain;
    @DatabaseField(columnName = COLUMNNAME_WANIP)
    private String wanIp;
    @DatabaseField(columnName = COLUMNNAME_LANIP)
    private String lanIp;
    /**
     * The port is kept as text, not a number.
     */
    @DatabaseField(columnName = COLUMNNAME_LANPORT)
    private String lanPort;
    @DatabaseField(columnName = COLUMNNAME_LAN)
    private boolean lan;
    @DatabaseField(columnName = COLUMNNAME_ADMIN)
    private int admin;
    @DatabaseField(columnName = COLUMNNAME_NAME)
    private String name;
    @DatabaseField(columnName = COLUMNNAME_VERSION)
    private String version;
    /**
     * Decimal firmware number as text, e.g. "5020801"; callers parse it as an int.
     */
    @DatabaseField(columnName = COLUMNNAME_VERNO)
    private String verno;
    @DatabaseField(columnName = COLUMNNAME_PRODUCT)
    private String product;
    @DatabaseField(columnName = COLUMNNAME_MODEL)
    private String model;
    @DatabaseField(columnName = COLUMNNAME_MAC)
    private String mac;
    /**
     * Last use in ms; the newest row is the last device.
     */
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private Long time;

    /* Screen state, not stored. */
    private boolean selected;
    /**
     * Neither flag has DatabaseField, so ORMLite never stores them and a reloaded device starts
     * with both false. They are not transient, so serialization still carries them.
     */
    private boolean bind;

    /**
     * ORMLite builds objects for rows through this no-arg constructor, so it must stay.
     */
    public DeviceInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getWanIp() {
        return wanIp;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }

    public String getLanIp() {
        return lanIp;
    }

    public void setLanIp(String lanIp) {
        this.lanIp = lanIp;
    }

    public String getLanPort() {
        return lanPort;
    }

    public void setLanPort(String lanPort) {
        this.lanPort = lanPort;
    }

    public boolean isLan() {
        return lan;
    }

    public void setLan(boolean lan) {
        this.lan = lan;
    }

    public int getAdmin() {
        return admin;
    }

    public void setAdmin(int admin) {
        this.admin = admin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVerno() {
        return verno;
    }

    public void setVerno(String verno) {
        this.verno = verno;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Also false for null; the instanceof test lets a subclass equal a DeviceInfo with the
        // same sn.
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        String otherSn = ((DeviceInfo) o).sn;
        // Only sn counts: two rows with the same sn but different ids or addresses are equal. Two
        // devices with a null sn, such as two fresh new DeviceInfo() objects, are equal too.
        return sn == null ? otherSn == null : sn.equals(otherSn);
    }

    @Override
    public int hashCode() {
        // Matches equals: an equal sn gives an equal hash, and every device without an sn hashes
        // to 0.
        return sn == null ? 0 : sn.hashCode();
    }

    @Override
    public String toString() {
        // Prints the stored columns only; selected and bind are left out.
        return "DeviceInfo{" +
                "id=" + id +
                ", sn='" + sn + '\'' +
                ", domain='" + domain + '\'' +
                ", wanIp='" + wanIp + '\'' +
                ", lanIp='" + lanIp + '\'' +
                ", lanPort='" + lanPort + '\'' +
                ", isLan=" + lan +
                ", admin=" + admin +
                ", name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", verno='" + verno + '\'' +
                ", product='" + product + '\'' +
                ", model='" + model + '\'' +
                ", mac='" + mac + '\'' +
                ", time=" + time +
                '}';
    }
}
