/*
 * Gathers device and network facts for the library: DNS servers, netmask, default gateway, subnet
 * address, Android system properties and a device identifier. Newer API levels read network data
 * from ConnectivityManager link properties; other paths fall back to WifiManager DHCP data or
 * system properties. The address and property helpers catch their failures and report an empty
 * string. reload fills the four public static fields, and loadUUID keeps its result in dev_uuid so
 * later calls can reuse it.
 */
package net.valnerel.cmapi.global;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.system.OsConstants;
import android.text.TextUtils;

import androidx.annotation.Keep;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.permission.PermissionChecker2;
import net.valnerel.cmapi.util.CommonUtils;
import net.valnerel.cmapi.util.LogUtils;

@Keep
public class SystemInformation {
    /**
     * These fields are filled by reload; dev_uuid is also written by loadUUID, which returns it
     * directly when it already holds a value.
     */
    public static String dev_model = "";
    public static String dev_uuid = "";
    public static String lib_version = "";
    public static String os_version = "";

    public static String calcSubnetAddress(String ipAddress, String mask) {
        String subnetAddress = "";

        try {
            InetAddress ipInet = InetAddress.getByName(ipAddress);
            InetAddress maskInet = InetAddress.getByName(mask);
            byte[] ipBytes = ipInet.getAddress();
            byte[] maskBytes = maskInet.getAddress();
            int len = ipBytes.length;
            int[] retBytes = new int[len];

            for (int i = 0; i < len; i++) {
                // The & 0xFF undoes the sign extension of the byte promotion, so an octet of 255
                // prints as 255 and not -1.
                retBytes[i] = ipBytes[i] & maskBytes[i] & 0xFF;
            }

            subnetAddress = subnetAddress + retBytes[0];

            for (int i = 1; i < len; i++) {
                subnetAddress = subnetAddress + '.' + retBytes[i];
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return subnetAddress;
    }

    public static String getDns(Context context) {
        StringBuilder servers = new StringBuilder();
        HashSet<String> seen = new HashSet<>();
        // From API 26 the servers come from getLocalNetworkInfo, which has already removed
        // duplicates through a set, so their order follows HashSet iteration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalNetworkInfo localNetworkInfo = getLocalNetworkInfo(context);
            for (String server : localNetworkInfo.getDnsServers()) {
                // IPv6 servers are skipped
                if (!server.contains(":")) {
                    if (servers.length() != 0) {
                        servers.append(",");
                    }
                    servers.append(server);
                }
            }
        } else {
            // Older releases read these system properties in this order through getProp. The seen
            // set drops a server listed under several keys, and an empty value means the property
            // is unset or could not be read.
            String[] dnsProps = {"net.rmnet_data0.dns1", "net.rmnet_data0.dns2", "dhcp.wlan0.dns1",
                    "dhcp.wlan0.dns2", "dhcp.wlan0.dns3", "dhcp.wlan0.dns4", "net.dns1", "net.dns2", "net.dns3",
                    "net.dns4", "persist.radio.cdma.dns"};
            for (String dnsProp : dnsProps) {
                String prop = getProp(context, dnsProp);
                if (!prop.isEmpty() && seen.add(prop) && !prop.contains(":")) {
                    if (servers.length() != 0) {
                        servers.append(",");
                    }
                    servers.append(prop);
                }
            }
        }
        return servers.toString();
    }

    /**
     * Builds a LocalNetworkInfo from the active connected network: prefix length, DNS servers and
     * default gateway. With no connectivity service, no connected network or no link properties,
     * the object is still returned, holding only an empty DNS list.
     */
    @TargetApi(23)
    public static LocalNetworkInfo getLocalNetworkInfo(Context context) {
        HashSet<String> set = new HashSet<>();
        LocalNetworkInfo localNetworkInfo = new LocalNetworkInfo();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        if (cm != null) {
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            boolean available;
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                available = true;
            } else {
                available = false;
            }
            if (available) {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork != null) {
                    LinkProperties linkProperties = cm.getLinkProperties(activeNetwork);
                    if (linkProperties != null) {
                        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                            // Only a global-scope address whose flags equal exactly
                            // IFA_F_PERMANENT supplies the prefix length; if several match, the
                            // last one wins.
                            if (linkAddress.getScope() == OsConstants.RT_SCOPE_UNIVERSE
                                    && linkAddress.getFlags() == OsConstants.IFA_F_PERMANENT) {
                                localNetworkInfo.setNetMask(linkAddress.getPrefixLength());
                            }
                        }
                        for (InetAddress inetAddress : linkProperties.getDnsServers()) {
                            // Wildcard, loopback and link-local resolvers are left out, and the
                            // set removes duplicates.
                            if ((!inetAddress.isAnyLocalAddress()) && (!inetAddress.isLoopbackAddress())) {
                                if (!inetAddress.isLinkLocalAddress()) {
                                    set.add(inetAddress.getHostAddress());
                                }
                            }
                        }
                        // Each default route overwrites the gateway, so the last default route in
                        // the list is the one kept.
                        for (RouteInfo routeInfo : linkProperties.getRoutes()) {
                            if (routeInfo.isDefaultRoute()) {
                                localNetworkInfo.setDefaultGateway(routeInfo.getGateway().getHostAddress());
                            }
                        }
                    }
                }
            }
        }
        List<String> dnsServers = new ArrayList<>(set);
        localNetworkInfo.setDnsServers(dnsServers);
        LogUtils.i(">>>>>>>>>DNS getLocalNetworkInfo>>>>>>", dnsServers.toString());
        return localNetworkInfo;
    }

    @SuppressLint({"WifiManagerPotentialLeak"})
    public static String getNetMask(Context context) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp()) {
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress address = interfaceAddress.getAddress();
                        if ((!address.isLoopbackAddress()) && ((address instanceof Inet4Address))) {
                            String mask = CommonUtils.calcNetMaskByPrefixLength(interfaceAddress.getNetworkPrefixLength());
                            LogUtils.i("{mask:" + mask + "}");
                            return mask;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Below API 24 the WifiManager is taken from the application context instead of the
            // given one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                context = context.getApplicationContext();
            }
            WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
            if (wifiManager == null) {
                return "";
            }
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo == null) {
                return "";
            }
            // DhcpInfo stores the first octet in the lowest byte, so shifts of 0, 8, 16 and 24
            // give the octets in order; for example, 0x00FFFFFF becomes 255.255.255.0.
            int netmask = dhcpInfo.netmask;
            byte[] octets = new byte[4];
            for (int i = 0; i < 4; i++) {
                octets[i] = ((byte) (netmask >> i * 8 & 0xFF));
            }
            String hostAddress = InetAddress.getByAddress(octets).getHostAddress();
            // An all-zero mask is treated as missing DHCP data.
            if ("0.0.0.0".equals(hostAddress)) {
                return "";
            }
            return hostAddress;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Calls SystemProperties.get(String) through reflection. The method is static, so the target
     * passed to invoke is ignored. Any failure prints the stack trace and yields an empty string.
     */
    public static String getProp(Context context, String key) {
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class<?> propertiesClass = classLoader.loadClass("android.os.SystemProperties");
            return (String) propertiesClass.getMethod("get", new Class[]{String.class}).invoke(propertiesClass, new Object[]{key});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @SuppressLint({"WifiManagerPotentialLeak"})
    public static String getRealDefaultGW(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                context = context.getApplicationContext();
            }
            WifiManager wifiManager = ((WifiManager) context.getSystemService("wifi"));
            if (wifiManager == null) {
                return "";
            }
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo == null) {
                return "";
            }
            int gateway = dhcpInfo.gateway;
            byte[] octets = new byte[4];
            for (int i = 0; i < 4; i++) {
                octets[i] = ((byte) (gateway >> i * 8 & 0xFF));
            }
            String hostAddress = InetAddress.getByAddress(octets).getHostAddress();
            if ("0.0.0.0".equals(hostAddress)) {
                return "";
            }
            return hostAddress;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @SuppressLint({"MissingPermission"})
    public static String getUUID(Context context) {
        String androidID = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
        String deviceId = "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.HOST.length() % 10 + Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 + Build.USER.length() % 10;
        CMAPI.getInstance().logD("UUID", deviceId);

        try {
            String serial = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL : androidID;
            // Each int hash is sign-extended into one 64-bit half of the UUID. If reading or
            // hashing the serial throws, for example when it is null, a constant fills the second
            // half so a value is still returned.
            return new UUID(deviceId.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            return new UUID(deviceId.hashCode(), 3525833).toString();
        }
    }

    /**
     * Tries these sources in order: the SERIAL field found by reflecting over Build; Build.SERIAL
     * up to API 25; Build.getSerial on API 26 to 28 when READ_PHONE_STATE is granted; and from API
     * 29, a .sdvn_uuid file in the public Downloads directory when PermissionChecker2 reports a
     * grant. If no step applies or anything throws, dev_uuid becomes an empty string.
     */
    public static String loadUUID(Context context) {
        if (!CommonUtils.isEmpty(dev_uuid)) {
            return dev_uuid;
        }
        try {
            Field[] fields = Build.class.getDeclaredFields();
            Map<String, String> buildFields = new HashMap<>();
            int i = fields.length;
            int j = 0;
            while (j < i) {
                Field field = fields[j];
                try {
                    field.setAccessible(true);
                    // Instance fields, unreadable fields and null values throw here and are only
                    // logged, so one bad field does not end the scan.
                    buildFields.put(field.getName(), field.get(null).toString());
                } catch (Exception e) {
                    LogUtils.e("Build.class ", "an error occured when collect Build info" + e.toString());
                }
                j++;
            }
            if (!TextUtils.isEmpty(buildFields.get("SERIAL")) && (!"unknown".equals(buildFields.get("SERIAL")))) {
                dev_uuid = buildFields.get("SERIAL");
                return dev_uuid;
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                dev_uuid = TextUtils.isEmpty(Build.SERIAL) || "unknown".equals(Build.SERIAL) ? "" : Build.SERIAL;
                return dev_uuid;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && context.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                dev_uuid = Build.getSerial();
                return dev_uuid;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && new PermissionChecker2().isGranted()) {
                File uuidFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".sdvn_uuid");
                String uuid;
                // The file keeps the identifier stable across calls. A missing file is created
                // with a fresh getUUID value, and a file that reads back empty is overwritten with
                // a new one.
                if (uuidFile.exists() && uuidFile.isFile()) {
                    uuid = CommonUtils.readText(uuidFile);
                } else {
                    uuid = getUUID(context);
                    CommonUtils.writeText(uuidFile, uuid);
                }
                if (CommonUtils.isEmpty(uuid)) {
                    uuid = getUUID(context);
                    CommonUtils.writeText(uuidFile, uuid);
                }
                dev_uuid = uuid;
                return dev_uuid;
            }
            dev_uuid = "";
            return dev_uuid;
        } catch (Throwable e) {
            e.printStackTrace();
            dev_uuid = "";
        }
        return dev_uuid;
    }

    /**
     * Refreshes the model, OS release and library version, and fills dev_uuid through loadUUID.
     */
    public static void reload(Context context) {
        dev_model = Build.MODEL;
        os_version = Build.VERSION.RELEASE;
        loadUUID(context);
        lib_version = "3.0.0.2199";
    }
}
