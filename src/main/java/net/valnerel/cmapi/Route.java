/*
 * Carries one route, a network address string plus an integer mask, and moves it across Android
 * Parcels. The Parcel constructor reads fields in the same order writeToParcel writes them. equals
 * and hashCode compare both fields, so lists of routes compare element by element.
 */
package net.valnerel.cmapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

class Route implements Parcelable {
    /**
     * Android looks up this static CREATOR to rebuild a Route from a Parcel, and it delegates to
     * the protected Parcel constructor.
     */
    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };
    public String net;
    public int mask;

    /**
     * Instantiates a new Route.
     *
     * @param net  the net
     * @param mask the mask
     */
    public Route(String net, int mask) {
        this.net = net;
        this.mask = mask;
    }

    protected Route(Parcel in) {
        net = in.readString();
        mask = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Route)) return false;
        Route route = (Route) o;
        return mask == route.mask &&
                Objects.equals(net, route.net);
    }

    @Override
    public int hashCode() {
        return Objects.hash(net, mask);
    }

    @Override
    public String toString() {
        return "Route{" +
                "net='" + net + '\'' +
                ", mask=" + mask +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the wire format: the Parcel constructor reads net and then mask, so
        // changing the order on only one side misaligns every later read.
        dest.writeString(net);
        dest.writeInt(mask);
    }
}
