/*
 * Keeps an ordered list of JWDevice entries and, separately, one current device; callers add and
 * clear entries, look them up by index or IP, and compare an account against the current device.
 * The current device is set only through set_current_device and is neither checked against nor
 * cleared with the list, so isSameAccount depends on it having been set. JWDevice holds one
 * device's identity and addressing settings (DHCP flag, static IP, mask, gateway and two DNS
 * servers) and can travel through an Android Parcel or Java serialization.
 */
package net.valnerel.cmapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class JWDevices {
    /**
     * Created empty in the constructor and never replaced, so get_devices_list returns this same
     * list and changes made through it show up here.
     */
    private ArrayList<JWDevice> devices;
    /**
     * Null until set_current_device is called; clear() leaves it as it is.
     */
    private JWDevice currentDevice;

    public JWDevices() {
        devices = new ArrayList<JWDevice>();
    }


    public void add(JWDevice device) {
        devices.add(device);
    }

    public void clear() {
        devices.clear();
    }

    /**
     * Only the upper bound is checked: with two entries, get(2) returns null while get(-1) still
     * throws IndexOutOfBoundsException.
     */
    public JWDevice get(int i) {
        if (i >= devices.size()) {
            return null;
        } else {
            return devices.get(i);
        }
    }

    /**
     * Linear scan returning the first entry whose IP equals ip exactly, or null if none does; an
     * entry with a null IP makes this throw NullPointerException.
     */
    public JWDevice get_by_ip(String ip) {
        for (int i = 0; i < devices.size(); i++) {
            JWDevice dev = devices.get(i);
            if (dev.getDeviceIp().equals(ip)) {
                return dev;
            }
        }
        return null;
    }

    public JWDevice get_current_device() {
        return currentDevice;
    }

    public ArrayList<JWDevice> get_devices_list() {
        return devices;
    }

    /**
     * Case-insensitive compare of a with the current device's account; throws NullPointerException
     * if a is null or no current device has been set.
     */
    public boolean isSameAccount(String a) {
        return a.equalsIgnoreCase(currentDevice.getAccount());
    }

    public void set_current_device(JWDevice d) {
        currentDevice = d;
    }

    public int size() {
        return devices.size();
    }

    /**
     * Mutable record of a single device, filled through setters or read back from a Parcel.
     */
    public static class JWDevice implements Parcelable, Serializable {
        /**
         * Parcelable requires this public static CREATOR to rebuild single instances and arrays
         * from a Parcel.
         */
        public static final Creator<JWDevice> CREATOR = new Creator<JWDevice>() {
            @Override
            public JWDevice createFromParcel(Parcel in) {
                return new JWDevice(in);
            }

            @Override
            public JWDevice[] newArray(int size) {
                return new JWDevice[size];
            }
        };
        /**
         * Fixed so serialized instances stay readable after class changes that keep the field
         * layout compatible.
         */
        private static final long serialVersionUID = -5587750076530291608L;
        private String network;
        private String name;
        private String model;
        private String version;
        private String account;
        private int status;
        private String deviceIp;
        private boolean modeDhcp;
        private String staticIp;
        private String staticMask;
        private String staticGateway;
        private String dns1;
        private String dns2;

        /**
         * Reads fields in exactly the order writeToParcel writes them, which differs from
         * declaration order (status comes second); a field added to one method must be added at
         * the same position in the other.
         */
        protected JWDevice(Parcel in) {
            network = in.readString();
            status = in.readInt();
            deviceIp = in.readString();
            name = in.readString();
            model = in.readString();
            version = in.readString();
            account = in.readString();
            // The boolean travels as one byte; any nonzero value reads back as true.
            modeDhcp = in.readByte() != 0;
            staticIp = in.readString();
            staticMask = in.readString();
            staticGateway = in.readString();
            dns1 = in.readString();
            dns2 = in.readString();
        }

        @Override
        public int describeContents() {
            // 0 reports that no file descriptors are written into the parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(network);
            dest.writeInt(status);
            dest.writeString(deviceIp);
            dest.writeString(name);
            dest.writeString(model);
            dest.writeString(version);
            dest.writeString(account);
            // Written as 1 or 0 because the constructor reads this field back with readByte.
            dest.writeByte((byte) (modeDhcp ? 1 : 0));
            dest.writeString(staticIp);
            dest.writeString(staticMask);
            dest.writeString(staticGateway);
            dest.writeString(dns1);
            dest.writeString(dns2);
        }


        public String getAccount() {
            return account;
        }

        public String getDeviceIp() {
            return deviceIp;
        }

        public String getDns1() {
            return dns1;
        }

        public String getDns2() {
            return dns2;
        }

        public boolean getModeDhcp() {
            return modeDhcp;
        }

        public String getModel() {
            return model;
        }

        public String getName() {
            return name;
        }

        public String getNetwork() {
            return network;
        }

        public String getStaticGateway() {
            return staticGateway;
        }

        public String getStaticIp() {
            return staticIp;
        }

        public String getStaticMask() {
            return staticMask;
        }

        public int getStatus() {
            return status;
        }

        public String getVersion() {
            return version;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public void setDeviceIp(String ip) {
            this.deviceIp = ip;
        }

        public void setDns1(String dns1) {
            this.dns1 = dns1;
        }

        public void setDns2(String dns2) {
            this.dns2 = dns2;
        }

        public void setModeDhcp(boolean modeDhcp) {
            this.modeDhcp = modeDhcp;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNetwork(String network) {
            this.network = network;
        }

        public void setStaticGateway(String staticGateway) {
            this.staticGateway = staticGateway;
        }

        public void setStaticIp(String staticIp) {
            this.staticIp = staticIp;
        }

        public void setStaticMask(String staticMask) {
            this.staticMask = staticMask;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        /**
         * Labels use underscore forms such as device_ip and mode_dhcp rather than the field names.
         */
        @Override
        public String toString() {
            return "JWDevice{" +
                    "network='" + network + '\'' +
                    ", status=" + status +
                    ", device_ip='" + deviceIp + '\'' +
                    ", name='" + name + '\'' +
                    ", model='" + model + '\'' +
                    ", version='" + version + '\'' +
                    ", account='" + account + '\'' +
                    ", mode_dhcp=" + modeDhcp +
                    ", static_ip='" + staticIp + '\'' +
                    ", static_mask='" + staticMask + '\'' +
                    ", static_gateway='" + staticGateway + '\'' +
                    ", dns1='" + dns1 + '\'' +
                    ", dns2='" + dns2 + '\'' +
                    '}';
        }
    }
}
