/*
 * Collects the string keys under which settings are saved and read, grouped by feature. Each
 * constant's value, not its name, is what a lookup matches, so editing a value detaches it from
 * anything already stored under the old one.
 */
package com.lenovo.smartpan.constant;

public class SharedPreferencesKeys {

    /**
     * Splash key
     */

    public static final String LAUNCHER_PICTURE = "launcherPicture";

    /**
     * 登录相关key
     */
    public static final String FINGERPRINT_LOGIN = "isFingerprintLogin";
    public static final String GESTURE_PASSWORD = "gesture";
    /**
     * The value keeps the spelling needInpuntAccount. Changing it would leave data saved under the
     * existing key unreachable.
     */
    public static final String NEED_INPUT_ACCOUNT = "needInpuntAccount";
    public static final String WIFI_NAME = "wifiName";

    /**
     * 空间休眠
     */
    public static final String EVENT_DISK_DORMANT = "dormant";
    /**
     * Here the key text equals the constant name, unlike most keys in this class, which use short
     * camel-case values.
     */
    public static final String SHOW_TIP_AUTO_DORMANT = "SHOW_TIP_AUTO_DORMANT";

    /**
     * 离线下载相关
     */

    public static final String TYDownload_URL = "TYDownloadURL";
    public static final String OWDOWNLOAD_FIRST = "OWDownloadFirst";
    public static final String OWDOWNLOAD_HELP = "OWDownloadHelp";

    public static final String BAIDU_FIRST = "BaiduFirst";
    public static final String QUICKEN_IONEWU_FIRST = "IonewuFirst";
    public static final String AUTO_UPGRADE_FIRST = "AutoUpgrade";
    public static final String OTHERS_USE_OFFLINE_DOWNLOAD = "OthersUseDownload";

    /**
     * 事件消息通道
     */
    public static final String EVENT_MSG_CHANNEL = "channel";

    public static final String LENOVO_UID = "lenovoUid";

    /**
     * 新手引导
     */

    public static final String SHOW_GUIDE = "SHOW_GUIDE";

    /**
     * SHOW_GUIDE and NEED_GUIDE are different keys, so the two flags are stored independently.
     */
    public static final String NEED_GUIDE = "isNeedGuide";
}
