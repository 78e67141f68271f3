/*
 * Holds the state of one network session in nested holder objects and exposes it through getters.
 * The holders are Information, Option, Gateway, Server, Tunnel, Discover and ApiInfo, and callers
 * fill them in through the setters. Most getters read mInformation or mOption directly, so the
 * matching setter has to run first. The selected ids live in Information.snid as one
 * comma-separated string. addAndGetNewSn, removeAndGetNewSn, getSnIds and hadSelectedSn build or
 * parse that string but never write it back. OptionResult and TunnelBean use private fields with
 * accessors, and nothing in this class reads them.
 */
package net.valnerel.cmapi;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
@Keep
public class BaseInfo {
    /**
     * Builds the new id string without storing it, and does no duplicate check. With snid "a,b",
     * adding "c" gives "a,b,c" and adding "a" gives "a,b,a". An empty or null snid returns sn
     * alone.
     */
    String addAndGetNewSn(String sn) {
        if (TextUtils.isEmpty(mInformation.snid)) {
            return sn;
        }
        return mInformation.snid + "," + sn;
    }

    public String getAccount() {
        return mInformation.account;
    }

    public String getAd_domain() {
        return mInformation.ad_domain;
    }

    /**
     * Unlike getVipFeature and getAlgoLevel, this getter tolerates a missing Option and reports
     * false.
     */
    public boolean getDlt() {
        if (mOption != null)
            return mOption.dlt;
        return false;
    }

    public String getDomain() {
        return mInformation.domain;
    }

    public long getEstablishTime() {
        return mInformation.timestamp;
    }

    public String getNetid() {
        return mInformation.netid;
    }

    /**
     * Joins the three pre_* ints with single spaces. For example, reason 3, step 2 and code 401
     * give "3 2 401".
     */
    public String getPreError() {
        return mInformation.pre_disconnect_reason + " " + mInformation.pre_auth_step + " " + mInformation.pre_auth_code;
    }

    public String getPriIp() {
        return mInformation.privip;
    }

    /**
     * Returns a new mutable list on every call, and an empty list when Information or snid is
     * missing. String.split drops trailing empty items but keeps leading ones, so "a,b," gives [a,
     * b] and ",a" gives ["", a].
     */
    @NonNull
    public List<String> getSnIds() {
        List<String> list = new ArrayList<>();
        if (null == mInformation || TextUtils.isEmpty(mInformation.snid)) {
            return list;
        }
        Collections.addAll(list, mInformation.snid.split(","));
        return list;
    }

    public String getSnid() {
        return mInformation.snid;
    }

    public String getTicket() {
        return mInformation.ticket;
    }

    public String getUsableSnid() {
        return mInformation.usablesnid;
    }

    public String getUserId() {
        return mInformation.userid;
    }

    public String getVersion() {
        return mInformation.version;
    }

    public String getVip() {
        return mInformation.vip;
    }

    public int getVipFeature() {
        return mOption.vip_feature;
    }

    public String getVmask() {
        return mInformation.vmask;
    }

    /**
     * Compares each comma-separated id ignoring case, so "AbC" matches a stored "abc". It returns
     * false when Information or snid is absent.
     */
    public boolean hadSelectedSn(String sn) {
        if (null == mInformation || TextUtils.isEmpty(mInformation.snid)) {
            return false;
        }
        String[] ids = mInformation.snid.split(",");
        for (String id : ids) {
            if (id.equalsIgnoreCase(sn)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Stored by reference from setUserList. Its first element is what getCurrentUser reports.
     */
    List<String> userList;

    public int getAlgoLevel() {
        return mOption.algo_level;
    }

    public String getCurrentUser() {
        // A null or empty list yields "" rather than null.
        if (userList != null && userList.size() > 0) return userList.get(0);
        return "";
    }

    public String getDeviceId() {
        return mInformation.deviceId;
    }

    public String getDeviceName() {
        return mInformation.name;
    }

    public String getGatewayId() {
        if (mGateway == null) return "";
        return mGateway.id;
    }

    public Option getOption() {
        return mOption;
    }

    /**
     * Copies into a new list, so callers can't change the stored one. A null userList gives an
     * empty list.
     */
    public List<String> getUserList() {
        List<String> list = new ArrayList<>();
        if (userList != null) list.addAll(userList);
        return list;
    }

    public int getDisconnectReason() {
        // Returns 0 when no Information has been set, while the setter below needs one to exist.
        return null == mInformation ? 0 : mInformation.disconnect_reason;
    }

    void setDisconnectReason(int reason) {
        mInformation.disconnect_reason = reason;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setDiscover(Discover discover) {
        mDiscover = discover;
    }

    public void setGateway(Gateway mGateway) {
        this.mGateway = mGateway;
    }

    public void setInformation(Information mInformation) {
        this.mInformation = mInformation;
    }

    public void setOption(Option mOption) {
        this.mOption = mOption;
    }


    public void setServer(Server mServer) {
        this.mServer = mServer;
    }

    public void setTunnel(Tunnel mTunnel) {
        this.mTunnel = mTunnel;
    }

    public void setUserList(List<String> userList) {
        this.userList = userList;
    }

    /**
     * A non-empty ApiInfo domain takes precedence. Otherwise it falls back to Information.as_host,
     * which requires Information to be set.
     */
    public String getASHost() {
        if (mApiInfo != null && !TextUtils.isEmpty(mApiInfo.domain)) {
            return mApiInfo.domain;
        }
        return mInformation.as_host;
    }

    Discover mDiscover;
    public ApiInfo mApiInfo;
    /**
     * Every getter that reads mInformation without a null test needs setInformation to have been
     * called with a non-null value. This covers all of them except getSnIds, hadSelectedSn and
     * getDisconnectReason.
     */
    Information mInformation;
    Option mOption;
    Gateway mGateway;
    Server mServer;
    Tunnel mTunnel;


    /**
     * Returns snid with every id equal to sn, ignoring case, removed; nothing is stored. For
     * example, "a,B,c" with sn "b" gives "a,c". The method needs a non-null snid.
     */
    String removeAndGetNewSn(String sn) {
        String[] snIds = mInformation.snid.split(",");
        // When snid holds only commas, for example ",,", split returns no elements and the stored
        // string comes back unchanged.
        if (snIds.length > 0) {
            StringBuffer snidsTes = new StringBuffer();
            for (int i = 0; i < snIds.length; i++) {
                if (!snIds[i].equalsIgnoreCase(sn) & !",".equals(snIds[i])) {
                    // A separator goes in only once something has already been kept, so the result
                    // has no leading comma.
                    if (!TextUtils.isEmpty(snidsTes)) {
                        snidsTes.append(",");
                    }
                    snidsTes.append(snIds[i]);
                }
            }
            return snidsTes.toString();
        }
        return mInformation.snid;
    }

    public int getStatus() {
        return mInformation.status;
    }

    /**
     * Only the Information holder is printed; the other holders are left out.
     */
    @Override
    public String toString() {
        return "BaseInfo{" +
                " mInformation=" + mInformation +
                '}';
    }

    @Keep
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static class Discover {
        public String authpass;
        public String device_name;
        public String dns;

        @Override
        public String toString() {
            return "DiscoverBean{" +
                    "authpass='" + authpass + '\'' +
                    ", device_name='" + device_name + '\'' +
                    ", dns='" + dns + '\'' +
                    '}';
        }
    }

    @Keep
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static class Information {
        public String as_host;
        public String account;
        public String ad_domain;
        public int disconnect_reason;
        public String domain;
        public String name;
        public String netid;
        /**
         * Comma-separated list of ids that the outer class parses and rebuilds.
         */
        public String snid;
        public int status;
        public String userid;
        public long timestamp;
        public String ticket;
        public String version;
        public String vip;
        public String vmask;

        public String privip;
        public String _interface;
        public String deviceId;
        public int port;
        /**
         * These three codes are reported together by getPreError.
         */
        public int pre_disconnect_reason;
        public int pre_auth_step;
        public int pre_auth_code;
        public String usablesnid;

        @Override
        public String toString() {
            return "Information{" +
                    "name='" + name + '\'' +
                    ", as_host='" + as_host + '\'' +
                    ", account='" + account + '\'' +
                    ", ad_domain='" + ad_domain + '\'' +
                    ", disconnect_reason=" + disconnect_reason +
                    ", domain='" + domain + '\'' +
                    ", netid='" + netid + '\'' +
                    ", snid='" + snid + '\'' +
                    ", status=" + status +
                    ", userid='" + userid + '\'' +
                    ", timestamp=" + timestamp +
                    ", ticket='" + ticket + '\'' +
                    ", version='" + version + '\'' +
                    ", vip='" + vip + '\'' +
                    ", vmask='" + vmask + '\'' +
                    ", privip='" + privip + '\'' +
                    ", _interface='" + _interface + '\'' +
                    ", deviceId='" + deviceId + '\'' +
                    ", port=" + port +
                    ", pre_disconnect_reason=" + pre_disconnect_reason +
                    ", pre_auth_step=" + pre_auth_step +
                    ", pre_auth_code=" + pre_auth_code +
                    ", usablesnid='" + usablesnid + '\'' +
                    '}';
        }
    }

    @Keep
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static class Option {
        public boolean autologin;
        public int device_feature;
        public boolean dlt;
        public int partner_feature;
        public boolean snmode;
        public boolean st;
        public int vip_feature;
        public int algo_level;

        /**
         * Copies all eight primitive fields, so the new Option shares no state with this one.
         */
        @Keep
        public Option copy() {
            Option o = new Option();
            o.algo_level = algo_level;
            o.autologin = autologin;
            o.device_feature = device_feature;
            o.dlt = dlt;
            o.partner_feature = partner_feature;
            o.snmode = snmode;
            o.vip_feature = vip_feature;
            o.st = st;
            return o;
        }
    }

    @Keep
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static class Tunnel {
        public int mtu;
        public String _interface;
    }

    @Keep
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static class Gateway {
        public String id;
        public int port;
        public String pubip;
        public int socket;
        public String vip;
        public String _interface;
    }

    @Keep
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static class Server {
        public int socket;
    }

    /**
     * Flags are carried as ints here, while Option uses booleans for autologin, st and dlt.
     */
    @Keep
    public static class OptionResult {
        private int autologin;
        private int st;
        private int dlt;
        /**
         * Starts at 2 and keeps that value unless setAlgo_level changes it.
         */
        private int algo_level = 2;
        private TunnelBean tunnel;

        @Keep
        public int getAlgo_level() {
            return algo_level;
        }

        public int getAutologin() {
            return autologin;
        }

        @Keep
        public int getDlt() {
            return dlt;
        }

        public int getSt() {
            return st;
        }

        public TunnelBean getTunnel() {
            return tunnel;
        }

        public void setAlgo_level(int algo_level) {
            this.algo_level = algo_level;
        }

        public void setAutologin(int autologin) {
            this.autologin = autologin;
        }

        public void setDlt(int dlt) {
            this.dlt = dlt;
        }

        public void setSt(int st) {
            this.st = st;
        }

        public void setTunnel(TunnelBean tunnel) {
            this.tunnel = tunnel;
        }
    }

    @Keep
    public static class TunnelBean {
        private int mtu;

        public int getMtu() {
            return mtu;
        }

        public void setMtu(int mtu) {
            this.mtu = mtu;
        }
    }

    @Keep
    public static class ApiInfo {
        /**
         * When non-empty, getASHost returns this in place of Information.as_host.
         */
        public String domain;
    }
}
