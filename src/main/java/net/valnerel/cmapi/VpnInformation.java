package net.valnerel.cmapi;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RestrictTo;

import java.util.List;
import java.util.Objects;

import net.valnerel.cmapi.global.AccessMode;

/**
 * The type Vpn information.
 */
@RestrictTo({RestrictTo.Scope.LIBRARY})
public final class VpnInformation implements Parcelable {
    public static final Parcelable.Creator<VpnInformation> CREATOR = new Parcelable.Creator<VpnInformation>() {
        @Override
        public VpnInformation createFromParcel(Parcel source) {
            return new VpnInformation(source);
        }

        @Override
        public VpnInformation[] newArray(int size) {
            return new VpnInformation[size];
        }
    };
    // mode and protectSocks take part in equals, hashCode and toString but are never parceled. A
    // copy read from a Parcel therefore has mode ALL and protectSocks null, so it need not equal
    // the original.
    public AccessMode mode = AccessMode.ALL;
    private List<Integer> protectSocks;
    private boolean netBlock;
    private String vip;
    private int vmask;
    private String gatewayVip;
    private List<Route> routes;
    // This is the default when setMtu is never called. The Parcel constructor always replaces it
    // with the written value.
    private int mtu = 1410;
    private String session;
    private int serverSocket;
    private int gatewaySocket;
    private boolean addDns;

    /**
     * Instantiates a new Vpn information.
     */
    public VpnInformation() {
    }

    /**
     * Instantiates a new Vpn information.
     *
     * @param in the in
     */
    protected VpnInformation(Parcel in) {
        // Reads must follow the exact order and types of writeToParcel: boolean byte, vip, vmask,
        // gatewayVip, routes, mtu, session, the two sockets, then a boolean byte. Any mismatch
        // shifts every later field.
        this.netBlock = in.readByte() != 0;
        this.vip = in.readString();
        this.vmask = in.readInt();
        this.gatewayVip = in.readString();
        // A null routes list written by writeTypedList comes back as null, not as an empty list.
        this.routes = in.createTypedArrayList(Route.CREATOR);
        this.mtu = in.readInt();
        this.session = in.readString();
        this.serverSocket = in.readInt();
        this.gatewaySocket = in.readInt();
        this.addDns = in.readByte() != 0;
    }

    /**
     * Gets gateway socket.
     *
     * @return the gateway socket
     */
    public int getGatewaySocket() {
        return gatewaySocket;
    }

    /**
     * Sets mtu.
     *
     * @param mtu the mtu
     */
    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /**
     * Sets gateway vip.
     *
     * @param gatewayVip the gateway vip
     */
    public void setGatewayVip(String gatewayVip) {
        this.gatewayVip = gatewayVip;
    }

    /**
     * Sets protect socks.
     *
     * @param protectSocks the protect socks
     */
    public void setProtectSocks(List<Integer> protectSocks) {
        // This stores the caller's list itself. Later changes to that list show up here and alter
        // equals and hashCode.
        this.protectSocks = protectSocks;
    }

    /**
     * Sets add dns.
     *
     * @param addDns the add dns
     */
    public void setAddDns(boolean addDns) {
        this.addDns = addDns;
    }

    /**
     * Gets gateway vip.
     *
     * @return the gateway vip
     */
    public String getGatewayVip() {
        return gatewayVip;
    }

    /**
     * Sets vmask.
     *
     * @param vmask the vmask
     */
    public void setVmask(int vmask) {
        this.vmask = vmask;
    }

    /**
     * Sets session.
     *
     * @param session the session
     */
    public void setSession(String session) {
        this.session = session;
    }

    /**
     * Sets routes.
     *
     * @param routes the routes
     */
    public void setRoutes(List<Route> routes) {
        // As with setProtectSocks, the list is kept by reference.
        this.routes = routes;
    }

    /**
     * Sets net block.
     *
     * @param netBlock the net block
     */
    public void setNetBlock(boolean netBlock) {
        this.netBlock = netBlock;
    }

    /**
     * Gets mtu.
     *
     * @return the mtu
     */
    public int getMtu() {
        return mtu;
    }

    /**
     * Sets vip.
     *
     * @param vip the vip
     */
    public void setVip(String vip) {
        this.vip = vip;
    }

    /**
     * Gets protect socks.
     *
     * @return the protect socks
     */
    public List<Integer> getProtectSocks() {
        return protectSocks;
    }

    /**
     * Describe contents int.
     *
     * @return the int
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets routes.
     *
     * @return the routes
     */
    public List<Route> getRoutes() {
        return routes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VpnInformation)) return false;
        VpnInformation that = (VpnInformation) o;
        // Primitive and enum fields are compared first. Lists compare element by element, so the
        // routes comparison depends on Route.equals.
        return netBlock == that.netBlock &&
                vmask == that.vmask &&
                mtu == that.mtu &&
                serverSocket == that.serverSocket &&
                gatewaySocket == that.gatewaySocket &&
                addDns == that.addDns &&
                mode == that.mode &&
                Objects.equals(protectSocks, that.protectSocks) &&
                Objects.equals(vip, that.vip) &&
                Objects.equals(gatewayVip, that.gatewayVip) &&
                Objects.equals(routes, that.routes) &&
                Objects.equals(session, that.session);
    }

    /**
     * Gets server socket.
     *
     * @return the server socket
     */
    public int getServerSocket() {
        return serverSocket;
    }

    /**
     * Gets session.
     *
     * @return the session
     */
    public String getSession() {
        return session;
    }

    /**
     * Gets vip.
     *
     * @return the vip
     */
    public String getVip() {
        return vip;
    }

    @Override
    public int hashCode() {
        // This hashes the same twelve fields that equals compares, which keeps the hashes of equal
        // objects equal.
        return Objects.hash(mode, protectSocks, netBlock, vip, vmask, gatewayVip, routes, mtu, session, serverSocket, gatewaySocket, addDns);
    }

    /**
     * Gets vmask.
     *
     * @return the vmask
     */
    public int getVmask() {
        return vmask;
    }

    /**
     * Is add dns boolean.
     *
     * @return the boolean
     */
    public boolean isAddDns() {
        return addDns;
    }

    /**
     * Is net block boolean.
     *
     * @return the boolean
     */
    public boolean isNetBlock() {
        return netBlock;
    }

    @Override
    public String toString() {
        return "VpnInformation{" +
                "mode=" + mode +
                ", protectSocks=" + protectSocks +
                ", isNetBlock=" + netBlock +
                ", mVip='" + vip + '\'' +
                ", mVmask=" + vmask +
                ", mGatewayVip='" + gatewayVip + '\'' +
                ", mRoutes=" + routes +
                ", mMtu=" + mtu +
                ", session='" + session + '\'' +
                ", serverSocket=" + serverSocket +
                ", gatewaySocket=" + gatewaySocket +
                ", isAddDns=" + addDns +
                '}';
    }

    /**
     * Write to parcel.
     *
     * @param dest  the dest
     * @param flags the flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans travel as one byte, 1 or 0. The reader treats any non-zero byte as true.
        dest.writeByte((byte) (this.netBlock ? 1 : 0));
        dest.writeString(this.vip);
        dest.writeInt(this.vmask);
        dest.writeString(this.gatewayVip);
        // Entries are written with Route.writeToParcel, so a change to Route's layout changes this
        // parcel too.
        dest.writeTypedList(this.routes);
        dest.writeInt(this.mtu);
        dest.writeString(this.session);
        dest.writeInt(this.serverSocket);
        dest.writeInt(this.gatewaySocket);
        dest.writeByte((byte) (this.addDns ? 1 : 0));
    }
}
