/*
 * Holds one peer device's record, with value equality, an in-place merge through refreshData, and
 * two transport forms: Parcelable for Android IPC and Java Serializable. Nested Dlt, VNode and
 * SubNet are attached per device, each with its own Parcel creator. The parcel form writes a fixed
 * field order that the Parcel constructor must read back identically. dlt, subNets and vNode are
 * not part of that form, so after a parcel round trip they are null.
 */
package net.valnerel.cmapi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.RestrictTo;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.valnerel.cmapi.util.CommonUtils;

@Keep
public class Device implements Parcelable, java.io.Serializable {
    @Keep
    public enum DeviceClass {
        Android,
        AndroidTv,
    }

    /**
     * Pins the serialized form's version; changing it makes previously serialized Device objects
     * fail to deserialize.
     */
    protected final static long serialVersionUID = -6340230035149994606L;

    protected String status;
    protected String priIp;
    protected Dlt dlt;
    protected int deviceType;
    protected String id;
    protected String owner;
    protected String domain;
    protected String name;
    protected int osType;
    protected String vip;
    protected String dns;
    /**
     * When its value fits in the low 16 bits, setDevClass copies it into osType as well.
     */
    protected int devClass;
    protected String app_version;
    protected boolean selectable;
    /**
     * subNets and vNode are public and mutable, and neither is written to a Parcel.
     */
    public List<SubNet> subNets;
    protected String userid;
    protected String pubIp;
    protected boolean devDisable;
    protected int devDisableReason;
    protected int feature;
    public List<VNode> vNode;

    public Device() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans travel as a byte,
     * where nonzero means true. dlt, subNets and vNode stay null.
     */
    protected Device(Parcel in) {
        status = in.readString();
        priIp = in.readString();
        deviceType = in.readInt();
        id = in.readString();
        owner = in.readString();
        domain = in.readString();
        name = in.readString();
        osType = in.readInt();
        vip = in.readString();
        dns = in.readString();
        devClass = in.readInt();
        app_version = in.readString();
        selectable = in.readByte() != 0;
        userid = in.readString();
        pubIp = in.readString();
        feature = in.readInt();
        devDisable = in.readByte() != 0;
        devDisableReason = in.readInt();
    }

    /**
     * True when deviceType is 50, or when CommonUtils.getDeviceType maps it to 104.
     */
    public static boolean isSN(int deviceType) {
        return deviceType == 50 || CommonUtils.getDeviceType(deviceType) == 104;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact Device class, so an instance of a subclass never equals a Device.
        if (o == null || Device.class != o.getClass()) return false;
        Device device = (Device) o;
        // dns, feature, devDisable, devDisableReason and vNode are not compared, so two devices
        // that differ only in those are equal.
        return deviceType == device.deviceType
                && osType == device.osType
                && devClass == device.devClass
                && selectable == device.selectable
                && Objects.equals(status, device.status)
                && Objects.equals(priIp, device.priIp)
                && Objects.equals(dlt, device.dlt)
                && Objects.equals(id, device.id)
                && Objects.equals(owner, device.owner)
                && Objects.equals(domain, device.domain)
                && Objects.equals(name, device.name)
                && Objects.equals(vip, device.vip)
                && Objects.equals(app_version, device.app_version)
                && Objects.equals(subNets, device.subNets)
                && Objects.equals(userid, device.userid)
                && Objects.equals(pubIp, device.pubIp);
    }

    public String getAppVersion() {
        return app_version;
    }

    public int getDevClass() {
        return devClass;
    }

    public int getDevDisableReason() {
        return devDisableReason;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public Dlt getDlt() {
        return dlt;
    }

    public String getDns() {
        return dns;
    }

    public String getDomain() {
        return domain;
    }

    public int getFeature() {
        return feature;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getOsType() {
        return osType;
    }

    public String getOwner() {
        return owner;
    }

    public String getPriIp() {
        return priIp;
    }

    public String getPubIp() {
        return pubIp;
    }

    public boolean getSelectable() {
        return selectable;
    }

    public String getStatus() {
        return status;
    }

    public String getUserId() {
        return userid;
    }

    public String getVip() {
        return vip;
    }

    public boolean hasSubnet() {
        // Needs the feature bit of value 4 and a non-empty subnet list. For example, feature 6
        // (binary 110) passes the bit test, while feature 3 (binary 011) fails it.
        return (getFeature() & 4) != 0 && subNets != null && subNets.size() > 0;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal devices always share a hash
        // code.
        return Objects.hash(deviceType, id, domain, osType, devClass, userid);
    }


    public boolean isDevDisable() {
        return devDisable;
    }

    public boolean isDlt() {
        // True only for a Dlt whose clazz is positive; a null dlt or a clazz of 0 gives false.
        return getDlt() != null && getDlt().clazz > 0;
    }

    public boolean isOnline() {
        // A null status counts as not offline, so the result then rests on vip alone; a null or
        // empty vip always means offline.
        return !Objects.equals("offline", status)
                && !TextUtils.isEmpty(vip);
    }

    /**
     * Copies every field from newData, id included, into this same instance; the lists are shared
     * by reference, not copied. newData must not be null.
     */
    public void refreshData(Device newData) {
        status = newData.status;
        priIp = newData.priIp;
        dlt = newData.dlt;
        deviceType = newData.deviceType;
        owner = newData.owner;
        domain = newData.domain;
        name = newData.name;
        osType = newData.osType;
        vip = newData.vip;
        dns = newData.dns;
        devClass = newData.devClass;
        app_version = newData.app_version;
        selectable = newData.selectable;
        subNets = newData.subNets;
        userid = newData.userid;
        pubIp = newData.pubIp;
        devDisable = newData.devDisable;
        devDisableReason = newData.devDisableReason;
        feature = newData.feature;
        id = newData.id;
        vNode = newData.vNode;
    }

    public void setAppVersion(String app_version) {
        this.app_version = app_version;
    }

    public void setDevClass(int devClass) {
        this.devClass = devClass;
        // The mask keeps only the bits above the low 16. For example, 3 sets osType to 3, while
        // 0x10003 or any negative value leaves osType unchanged.
        if ((devClass & ~0xffff) == 0) {
            osType = devClass;
        }
    }

    public void setDevDisable(boolean devDisable) {
        this.devDisable = devDisable;
    }

    public void setDevDisableReason(int devDisableReason) {
        this.devDisableReason = devDisableReason;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDlt(Dlt dlt) {
        this.dlt = dlt;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setFeature(int feature) {
        this.feature = feature;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOsType(int osType) {
        this.osType = osType;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * @hide
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setPriIp(String priIp) {
        this.priIp = priIp;
    }

    /**
     * @hide
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setPubIp(String pubIp) {
        this.pubIp = pubIp;
    }

    /**
     * @hide
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserId(String userid) {
        this.userid = userid;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    @Override
    public String toString() {
        // dns, feature, devDisable, devDisableReason and vNode are left out of this text.
        return "Device{" +
                "status='" + status + '\'' +
                ", priIp='" + priIp + '\'' +
                ", dlt=" + dlt +
                ", deviceType=" + deviceType +
                ", id='" + id + '\'' +
                ", owner='" + owner + '\'' +
                ", domain='" + domain + '\'' +
                ", name='" + name + '\'' +
                ", osType=" + osType +
                ", vip='" + vip + '\'' +
                ", devClass=" + devClass +
                ", app_version='" + app_version + '\'' +
                ", selectable=" + selectable +
                ", subNets=" + subNets +
                ", userid='" + userid + '\'' +
                ", pubIp='" + pubIp + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly; adding a field on one side only
        // shifts every later read.
        dest.writeString(status);
        dest.writeString(priIp);
        dest.writeInt(deviceType);
        dest.writeString(id);
        dest.writeString(owner);
        dest.writeString(domain);
        dest.writeString(name);
        dest.writeInt(osType);
        dest.writeString(vip);
        dest.writeString(dns);
        dest.writeInt(devClass);
        dest.writeString(app_version);
        dest.writeByte((byte) (selectable ? 1 : 0));
        dest.writeString(userid);
        dest.writeString(pubIp);
        dest.writeInt(feature);
        dest.writeByte((byte) (devDisable ? 1 : 0));
        dest.writeInt(devDisableReason);
    }

    /**
     * Parcels all five fields, in the same order in which its Parcel constructor reads them back.
     */
    @Keep
    public static class Dlt implements Parcelable, Serializable {
        public int clazz;
        public String peer_ip;
        public int peer_port;
        public boolean dlt_status;
        public int algo_level;

        public Dlt() {
        }

        protected Dlt(Parcel in) {
            clazz = in.readInt();
            peer_ip = in.readString();
            peer_port = in.readInt();
            dlt_status = in.readByte() != 0;
            algo_level = in.readInt();
        }

        @Override
        public boolean equals(Object o) {
            // Requires the exact Dlt class and compares all five fields.
            if (this == o) return true;
            if (o == null || Dlt.class != o.getClass()) return false;
            Dlt dlt = (Dlt) o;
            return clazz == dlt.clazz
                    && peer_port == dlt.peer_port
                    && dlt_status == dlt.dlt_status
                    && algo_level == dlt.algo_level
                    && Objects.equals(peer_ip, dlt.peer_ip);
        }

        @Override
        public int hashCode() {
            return Objects.hash(clazz, peer_ip, peer_port, dlt_status, algo_level);
        }

        @Override
        public String toString() {
            // Shows only clazz, peer_ip and peer_port.
            return "Dlt{" +
                    "clazz='" + clazz + '\'' +
                    ", peer_ip='" + peer_ip + '\'' +
                    ", peer_port=" + peer_port +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(clazz);
            dest.writeString(peer_ip);
            dest.writeInt(peer_port);
            dest.writeByte((byte) (dlt_status ? 1 : 0));
            dest.writeInt(algo_level);
        }

        public static final Creator<Dlt> CREATOR = new Creator<Dlt>() {
            @Override
            public Dlt createFromParcel(Parcel in) {
                return new Dlt(in);
            }

            @Override
            public Dlt[] newArray(int size) {
                return new Dlt[size];
            }
        };
    }

    @Keep
    public static class VNode implements Parcelable, Serializable {
        public String groupName;//VNode name
        public boolean needPaid;
        public List<GroupDevices> deviceIds;//VNode devices

        /**
         * Does not override equals, so inside VNode.equals two deviceIds lists match only when
         * they hold the same instances in the same order.
         */
        @Keep
        public static class GroupDevices implements Parcelable, Serializable {
            public String id;//VNode device id
            public String name;//VNode device name

            public GroupDevices() {
            }

            /**
             * Reads id then name, the order writeToParcel writes them.
             */
            protected GroupDevices(Parcel in) {
                id = in.readString();
                name = in.readString();
            }

            public static final Creator<GroupDevices> CREATOR = new Creator<GroupDevices>() {
                @Override
                public GroupDevices createFromParcel(Parcel in) {
                    return new GroupDevices(in);
                }

                @Override
                public GroupDevices[] newArray(int size) {
                    return new GroupDevices[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public String toString() {
                return "GroupDevices{" +
                        "id='" + id + '\'' +
                        ", name='" + name + '\'' +
                        '}';
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
                parcel.writeString(id);
                parcel.writeString(name);
            }
        }

        public VNode() {
        }

        /**
         * Reads groupName then the needPaid byte, mirroring writeToParcel.
         */
        protected VNode(Parcel in) {
            groupName = in.readString();
            needPaid = in.readByte() != 0;
        }

        public static final Creator<VNode> CREATOR = new Creator<VNode>() {
            @Override
            public VNode createFromParcel(Parcel in) {
                return new VNode(in);
            }

            @Override
            public VNode[] newArray(int size) {
                return new VNode[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || VNode.class != o.getClass()) return false;
            VNode vNode = (VNode) o;
            return Objects.equals(groupName, vNode.groupName)
                    && Objects.equals(deviceIds, vNode.deviceIds);
        }

        @Override
        public int hashCode() {
            return Objects.hash(groupName, deviceIds);
        }

        @Override
        public String toString() {
            return "VNode{" +
                    "groupName='" + groupName + '\'' +
                    ", needPaid=" + needPaid +
                    ", vnodeIds=" + deviceIds +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(groupName);
            dest.writeByte((byte) (needPaid ? 1 : 0));
        }
    }

    @Keep
    public static class SubNet implements Parcelable, Serializable {
        public String net;
        public String mask;

        public SubNet() {
        }

        protected SubNet(Parcel in) {
            net = in.readString();
            mask = in.readString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses instanceof, unlike the other classes here, so an instance of a SubNet subclass
            // can equal a SubNet.
            if (!(o instanceof SubNet)) return false;
            SubNet subNet = (SubNet) o;
            return Objects.equals(net, subNet.net) &&
                    Objects.equals(mask, subNet.mask);
        }

        @Override
        public int hashCode() {
            return Objects.hash(net, mask);
        }

        @Override
        public String toString() {
            return "SubNet{" +
                    "net='" + net + '\'' +
                    ", mask='" + mask + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes net then mask, the order its Parcel constructor reads them.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(net);
            dest.writeString(mask);
        }

        public static final Creator<SubNet> CREATOR = new Creator<SubNet>() {
            @Override
            public SubNet createFromParcel(Parcel in) {
                return new SubNet(in);
            }

            @Override
            public SubNet[] newArray(int size) {
                return new SubNet[size];
            }
        };
    }

    /**
     * Parcelable requires this creator; it rebuilds a Device through the protected Parcel
     * constructor.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
