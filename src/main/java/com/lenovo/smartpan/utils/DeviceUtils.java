/*
 * Gathers device and app identity strings: serial number, a device ID and its type, vendor, model,
 * OS and app versions, a locale tag and a source string, plus checks for whether certain other
 * apps are installed. The ID and its type are resolved inside synchronized getters and then cached
 * in static fields. Both getters first read the first line of a config file in another installed
 * package's data directory as type=id, and fall back to internal defaults when that fails.
 * getDeviceId also falls back to an ID kept in system settings when the file gives an empty one.
 */
package com.lenovo.smartpan.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.UUID;

public class DeviceUtils {
    public static final int GEMINI_SIM_1 = 0;
    public static final int GEMINI_SIM_2 = 1;

    /**
     * Lower-cased to form the "android:" prefix in getSource.
     */
    private static final String OS_NAME = "Android";

    /**
     * Cached after the first resolution. Null means it has not been resolved yet.
     */
    private volatile static String deviceID;
    private volatile static String deviceType;
    /**
     * Returned by getSource when set. While it is null, getSource rebuilds the string on every
     * call.
     */
    private static String source;

    private static final String UNKONWN = "unknown";

    private DeviceUtils() {
    }

    public static String getSnAddr() {
        try {
            // The serial is not read on API 8 or older, and null is returned instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                return null;
            }
            // Only a non-blank serial is returned. A blank or missing serial, or any exception,
            // gives null.
            if (Build.SERIAL != null && Build.SERIAL.trim().length() > 0) {
                return Build.SERIAL.replaceAll("\n", "");
            }
            return null;

        } catch (Exception e) {
            return null;
        }

    }

    /**
     * 获取手机mac 地址
     *
     * @param context
     * @return
     */
    private static String getMacAddr(Context context) {
        // Returns null when the Wi-Fi service reports no connection info.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        if (info != null) {
            return info.getMacAddress();
        }
        return null;
    }

    /**
     * 获取设备ID类型
     *
     * @param context
     * @return
     */
    public synchronized static String getDeviceidType(Context context) {
        // The whole method holds the class lock, so the first caller resolves the type and later
        // callers get the cached value.
        if (deviceType != null)
            return deviceType;

        BufferedReader reader = null;
        try {
            String cfg = null;
            // The path is the data directory of the package named by LENOVOID_APK_PACKAGE_NAME
            // plus files/device.cfg. getApplicationInfo throws if that package is absent, which
            // leads to the internal fallback after the finally block.
            cfg = context.getPackageManager()
                    .getApplicationInfo(LENOVOID_APK_PACKAGE_NAME, PackageManager.GET_META_DATA).dataDir
                    + "/files/device.cfg";
            File f = new File(cfg);
            if (f.exists() == false) {
                deviceType = getInternalDiviceIdType(context);
                return deviceType;
            }

            reader = new BufferedReader(new FileReader(f));
            String tempString = reader.readLine();
            if (null != tempString) {
                // The text before the first '=' is the type, so "imei=123" gives "imei". A line
                // with no '=' gives the whole line.
                String[] str = tempString.split("=");
                deviceType = str[0];
            }
            // An empty file leaves deviceType null. The method returns null without caching a
            // value, so the next call reads the file again.
            return deviceType;
        } catch (Exception e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e2) {
            }
        }
        // Reached only after an exception, such as a missing package or an unreadable file.
        deviceType = getInternalDiviceIdType(context);
        return deviceType;

    }

    public synchronized static String getDeviceId(Context context) {
        if (deviceID != null)
            return deviceID;

        BufferedReader reader = null;
        try {
            String cfg = null;
            cfg = context.getPackageManager()
                    .getApplicationInfo(LENOVOID_APK_PACKAGE_NAME, PackageManager.GET_META_DATA).dataDir
                    + "/files/device.cfg";
            File f = new File(cfg);
            if (f.exists() == false) {
                deviceID = getInternalDeviceId(context);
                return deviceID;
            }

            reader = new BufferedReader(new FileReader(f));
            String tempString = reader.readLine();
            if (null != tempString) {
                String[] str = tempString.split("=");
                // The text after the first '=' is the ID: "imei=123" gives "123" and "a=b=c" gives
                // "b". A line such as "imei=" or one with no '=' throws
                // ArrayIndexOutOfBoundsException, and the catch turns that into the internal ID.
                deviceID = str[1];
            }
        } catch (Exception e) {
            deviceID = getInternalDeviceId(context);
            return deviceID;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e2) {
            }
        }
        // Reached when the file exists but its first line was missing or gave an empty ID.
        if (TextUtils.isEmpty(deviceID)) {
            try {
                // Reuses an ID already stored under this system settings key, if one is there.
                deviceID = Settings.System.getString(context.getContentResolver(), "com.lenovo.lsf.uuid");
            } catch (Exception e) {
            }

            if (deviceID == null) {
                // Creates a new 32-character hex ID (a random UUID without dashes) and saves it
                // under the same key so later lookups can read it back. A failed write is ignored,
                // and the ID then lives only in the static cache.
                deviceID = UUID.randomUUID().toString().replace("-", "");
                try {
                    Settings.System.putString(context.getContentResolver(), "com.lenovo.lsf.uuid", deviceID);
                } catch (Exception e) {
                }
            }
        }

        return deviceID;

    }

    private static String getInternalDeviceId(Context context) {
        return "imei";
    }

    private static String getInternalDiviceIdType(Context context) {
        return "imei";
    }

    public static String getDeviceVendor(Context context) {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    public static String getDeviceCategory(Context context) {
        return "unknown";
    }

    public static String getDeviceFamily(Context context) {
        return "unknown";
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    public static String getSource(Context context) {
        if (DeviceUtils.source == null) {
            String packageName = context.getPackageName();
            String version;

            try {
                version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (Exception e) {
                version = "unknown";
            }

            // The format is "android:<packageName>-<versionName>". For example, package
            // com.example at 1.2 gives "android:com.example-1.2", and a failed lookup gives
            // "-unknown".
            return OS_NAME.toLowerCase() + ':' + packageName + '-' + version;
        } else {
            return DeviceUtils.source;
        }
    }

    public static String getLanguage(Context context) {
        // Locale.toString uses '_' separators, which are changed to '-', so "zh_CN" becomes
        // "zh-CN".
        String language = context.getResources().getConfiguration().locale.toString();
        language = language.replace('_', '-');
        if (language.contains("#")) {
            language = language.substring(0, language.indexOf("#") - 1);
        }
        return language;
    }

    public static String getAppVersion(Context context) {
        PackageInfo info;
        try {
            // Only versionName is read from the result. A failed lookup returns an empty string.
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * True only when the checked package is installed with version 3.3 or later, judged by its
     * first two dot-separated parts. "4.0" and "3.3.1" pass, while "3.2", "3" (too few parts) and
     * "3.x" (not parseable) fail.
     */
    public static boolean canWeiSsoLogin(Context context) {

        String version = getWeiboVersion(context);

        if (version == null) {
            return false;
        }

        int main, second;

        try {
            String[] vers = version.split("\\.");
            if (vers == null || vers.length == 0) {
                return false;
            }

            if (vers.length < 2) {
                return false;
            }

            main = Integer.parseInt(vers[0]);
            second = Integer.parseInt(vers[1]);
        } catch (Exception e) {
            return false;
        }

        if (main > 3) {
            return true;
        } else if (main == 3) {
            return second >= 3;
        } else {
            return false;
        }
    }

    /**
     * Counts the app as installed when the package lookup succeeds with a non-empty versionName.
     * Any exception, including a missing package, gives false.
     */
    public static boolean canQQSsoLogin(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.tencent.mobileqq", PackageManager.GET_SIGNATURES);
            if (pi == null)
                return false;
            if (TextUtils.isEmpty(pi.versionName)) {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the package's versionName, or null when the package is not installed.
     */
    private static String getWeiboVersion(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo("com.sina.weibo", PackageManager.GET_SIGNATURES);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Package whose data directory holds the device.cfg file that both ID getters read.
     */
    public static final String LENOVOID_APK_PACKAGE_NAME = "com.lenovo.lsf.user";

    /*************************************************
     * 以下为第三方登陆ID、secret
     ****************************************************/
    public static IWXAPI wx_api;

    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String WECHAT_SECRET = "YOUR_WECHAT_SECRET";


    /**
     * 判断是否已安装微信
     *
     * @param context
     * @return
     */
    public static boolean isWeChatAppInstalled(Context context) {
        boolean havePackageWX = false;
        // Builds the API object and stores it in the shared static wx_api, replacing any earlier
        // instance on every call.
        wx_api = WXAPIFactory.createWXAPI(context, "Your WeChat AppId");
        havePackageWX = wx_api.isWXAppInstalled();
        // When the SDK reports no app, the installed package list is scanned for "com.tencent.mm",
        // ignoring case, as a second check.
        if (!havePackageWX) {
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
            if (packageInfos != null) {
                for (int i = 0; i < packageInfos.size(); i++) {
                    String packageName = packageInfos.get(i).packageName;
                    if (packageName.equalsIgnoreCase("com.tencent.mm")) {
                        havePackageWX = true;
                        break;
                    }
                }
            }
        }
        return havePackageWX;
    }

}
