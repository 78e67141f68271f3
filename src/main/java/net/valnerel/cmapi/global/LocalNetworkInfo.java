/*
 * Holds one network's DNS servers, default gateway, routes, link addresses and prefix length,
 * filled by setters and read by getters. The setters keep the given list references, so later
 * changes to a list show through the getters.
 */
package net.valnerel.cmapi.global;

import android.net.LinkAddress;
import android.net.RouteInfo;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class LocalNetworkInfo {
    private List<String> mDnsServers;
    private String mDefaultGateway;
    private List<RouteInfo> routes;
    private List<LinkAddress> linkAddresses;

    private int mPrefixLength;
    private String mNetworkName;

    /**
     * Stores "" when the field is null, so this getter never returns null.
     */
    public String getDefaultGateway() {
        if (mDefaultGateway == null){
            mDefaultGateway = "";
        }
        return mDefaultGateway;
    }

    public List<String> getDnsServers() {
        return mDnsServers;
    }

    public List<LinkAddress> getLinkAddresses() {
        return linkAddresses;
    }

    /**
     * Returns the int stored by setNetMask, or 0 if it was never called.
     */
    public int getNetMask() {
        return mPrefixLength;
    }

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public void setDefaultGateway(String defaultGateway) {
        mDefaultGateway = defaultGateway;
    }

    public void setDnsServers(List<String> dnsServers) {
        mDnsServers = dnsServers;
    }

    public void setLinkAddresses(List<LinkAddress> linkAddresses) {
        this.linkAddresses = linkAddresses;
    }

    public void setNetMask(int netMask) {
        mPrefixLength = netMask;
    }

    public void setRoutes(List<RouteInfo> routes) {
        this.routes = routes;
    }
}
