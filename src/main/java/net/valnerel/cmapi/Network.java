/*
 * One network entry: name, id, owner, uid and whether it is the current one.
 * DevicePrivateModel.refreshNetworks builds these from a reply and switchNetwork re-flags
 * isCurrent in place; the class can also pass through a Parcel or Java serialization.
 */
package net.valnerel.cmapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

public class Network implements Parcelable, Serializable {
    /**
     * Fixed so serialized entries stay readable after compatible class changes.
     */
    private static final long serialVersionUID = 3274844658166891842L;
    public static final Creator<Network> CREATOR = new Creator<Network>() {
        @Override
        public Network createFromParcel(Parcel in) {
            return new Network(in);
        }

        @Override
        public Network[] newArray(int size) {
            return new Network[size];
        }
    };
    private String name;
    private String id;
    private String owner;
    private String uid;
    private boolean isCurrent;

    public Network() {
    }

    /**
     * Reads in the order writeToParcel writes: name, id, owner, uid, then isCurrent as a byte
     * where nonzero means true.
     */
    protected Network(Parcel in) {
        name = in.readString();
        id = in.readString();
        owner = in.readString();
        uid = in.readString();
        isCurrent = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares isCurrent, name, id and owner but not uid, so flipping isCurrent makes two
     * otherwise identical entries unequal; a subclass instance never equals a Network.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || Network.class != o.getClass())
            return false;
        Network network = (Network) o;
        return isCurrent == network.isCurrent &&
                Objects.equals(name, network.name) &&
                Objects.equals(id, network.id) &&
                Objects.equals(owner, network.owner);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Hashes only id; objects that are equal share an id, so this stays consistent with equals,
     * and entries differing only in other fields share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "Network{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", owner='" + owner + '\'' +
                ", isCurrent=" + isCurrent +
                '}';
    }

    /**
     * Order must mirror the Parcel constructor; adding a field means adding it at the same
     * position there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(owner);
        dest.writeString(uid);
        dest.writeByte((byte) (isCurrent ? 1 : 0));
    }
}
