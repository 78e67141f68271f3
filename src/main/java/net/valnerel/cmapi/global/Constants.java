/*
 * Collects the codes shared across the SDK in one holder of compile-time constants: error and
 * result codes, request ids, authentication steps, device and OS types, connection states,
 * disconnect reasons, event and handler codes, and bit values for device and VIP features. The
 * class has no state and no methods. Every field is a static final int or String with a constant
 * value, so javac copies each value into the code that reads it, and a changed value reaches
 * callers only when they are recompiled. Many groups reuse the same numbers, so a value has
 * meaning only together with the group it came from.
 */
package net.valnerel.cmapi.global;

public class Constants {
    public final static String SDVN_CHANNEL_ID = "SDVN_service_channel";
    public final static String SDVN_CHANNEL_NAME = "SDVN foreground service";
    public static final int SERVICE_NOTIFICATION_ID = 1808091010;

    /**
     * These model codes (51 to 58) do not collide with the OS codes of the other OT_ block at the
     * end of the class (1, 50, 100, 150, 200, 250). One int can therefore hold a value from either
     * block.
     */
    public static final int OT_NANOPI_M1 = 51;
    public static final int OT_NANOPI_M2 = 52;
    public static final int OT_NANOPI_NEO = 53;
    public static final int OT_ONESPACE = 54;
    public static final int OT_AMBARELLA_CAMERA = 55;
    public static final int OT_BS_WIFI = 56;
    public static final int OT_MINIPC = 57;
    public static final int OT_M1_STATION = 58;


    // Logic and public error code
    public static final int CE_SUCC = 0;                   /// 成功
    public static final int CE_FAIL = 1;                   /// 失败

    /**
     * Codes 0 through 38 run without a gap. The app-side codes further down (1000, 1001, 2017,
     * 40001, 40002) lie well above that range, so a range check on 0..38 does not cover them.
     */
    public static final int CE_SOCKET = 2;                 /// 无网络
    public static final int CE_DISCONNECTED = 3;               /// 底层连接断开
    public static final int CE_VERSION_DISMATCHED = 4;     /// 内核版本不匹配
    public static final int CE_PROTOCOL = 5;               /// 协议异常
    public static final int CE_TIMEOUT = 6;                /// 超时
    public static final int CE_INVALID_USER = 7;           /// 无效的账号
    public static final int CE_INVALID_PASS = 8;           /// 无效的密码
    public static final int CE_MAX_DEVICE = 9;             /// 超出终端最大限制
    public static final int CE_NO_GATEWAY = 10;            /// 分配不到合适的网关
    public static final int CE_NO_NETWORK = 11;            /// 没有可用网络
    public static final int CE_DEVICE_NOTEXISTS = 12;      /// 账号下没有指定设备(未激活网站的用户常见)
    public static final int CE_DEVICE_ONLINED = 13;        /// 账号下该设备已上线(多见于断线重连时未断开底层连接，导致重复登录)
    public static final int CE_DEVICE_DISABLED = 14;       /// 设备已禁用
    public static final int CE_USER_UNACTIVE = 15;         /// 未激活用户
    public static final int CE_USER_LOCKED = 16;           /// 禁用用户
    public static final int CE_INVALID_TUN_DEVICE = 17;    /// 无效的虚拟网络设备
    public static final int CE_CANCEL = 18;                /// 取消操作
    public static final int CE_REDIRECT = 19;              /// 服务器重定向
    public static final int CE_AUX_AUTH_DISMATCH = 20;     /// 辅助认证不匹配
    public static final int CE_INVALID_PARTNERID = 21;
    public static final int CE_INVALID_APPID = 22;

    public static final int CE_PENDING = 23;               /// 挂起操作
    public static final int CE_STATUS = 24;                /// 状态异常
    public static final int CE_UNINITIALIZED = 25;         /// KC 未初始化异常
    public static final int CE_NETWORK_UNREACHABLE = 26;   /// 网络无法连接
    public static final int CE_INVALID_AUTHORIZATION = 27; /// 没有权限执行此操作
    public static final int CE_UNKNOWN_DEVCODE = 28;
    public static final int CE_INVALID_SN = 29;            /// 无效的SN信息
    public static final int CE_NO_SN_SELECTED = 30;        /// 没有选定网关
    public static final int CE_OPERATION_DENIED = 31;      /// 操作拒绝
    public static final int CE_MEMERY_OUT = 32;            /// 内存溢出
    public static final int CE_INVALID_SMS = 33;           /// 无效的短信
    public static final int CE_INVALID_TICKET = 34;        /// 无效的手机验证码
    public static final int CE_TRY_TOO_MANY_TIMES = 35;    /// 重试太多次

    public static final int CE_INVALID_DEIVE_CLASS = 36;     /// 无效的设备类型
    public static final int CE_CALL_THIRD_API_FAIL = 37;   /// 调用第三方平台API接口失败
    public static final int CE_INVALID_CODE = 38;   /// 无效的code

    public static final int CE_JSON_EXCEPTION = 40001;    /// Json 解析失败

    public static final int CE_STATUS_BASE_INFO_EXCEPTION = 40002;    /// 配置文件信息异常

    // 应用层 RuntimeException
    public static final int CE_APP_RUNTIME_ERROR = 2017;


    // API 调用参数错误
    public static final int CE_INVALID_PARAMETER = 1001;

    /**
     * This is distinct from CE_TIMEOUT (6), so an equality test against one of the two does not
     * match the other.
     */
    public static final int CE_CORE_TIMEOUT = 1000; /// err core timeout.


    /**
     * The ERR_ values 101 to 108 form a separate table that does not overlap the CE_ range 0 to
     * 38. Their numbers also differ from the CE_ entries with similar names: ERR_INVALID_PASSWORD
     * is 106, while CE_INVALID_PASS is 8.
     */
    public static final int ERR_USER_NOT_EXIST = 101;
    public static final int ERR_SERVER_ERROR = 102; ///  服务器异常
    public static final int ERR_SEND_SMS_FAILED = 103;  /// 短信发送失败
    public static final int ERR_SEND_NOT_BIND_PHONE = 104;  /// 未绑定手机号
    public static final int ERR_INVALID_REQUEST = 105; ///  无效的请求
    public static final int ERR_INVALID_PASSWORD = 106;
    public static final int ERR_FREQUENTLY_REQ = 107;
    public static final int ERR_INVALID_PASSWORD_TOO_MUCH = 108; ///  密码错误次数过多

    public static final int MODE_TXCLOUD_SMS = 1;   /// 腾讯云平台


    /**
     * Has the same value as CE_SUCC (0), so comparing a result with either gives the same answer.
     */
    public static final int RET_SUCCESS = 0;        /// 操作成功



    /**
     * The leading zeros in 001 to 007 make these octal literals, which give the same values as
     * decimal for digits up to 7. From 8 on the values are written in plain decimal, because 08
     * and 09 are not valid Java literals. UC_ values run from 1 to 28 without a gap.
     */
    public static final int UC_GET_STATUS = 001;
    public static final int UC_GET_BASE_INFO = 002;
    public static final int UC_CANCEL_LOGON = 003;
    public static final int UC_BUILD_TUNNEL = 004;
    public static final int UC_GET_NETWORKS = 005;
    public static final int UC_GET_DEVICES = 006;
    public static final int UC_SWITCH_NETWORK = 007;
    public static final int UC_DISCONNECT = 8;
    public static final int UC_OPTION = 9;
    public static final int UC_GET_HISTORY = 10;

    public static final int UC_CHECK_UPDATE = 11;
    public static final int UC_SELECT_SN = 12;
    public static final int UC_INIT = 13;
    public static final int UC_GET_ROUTES = 14;
    public static final int UC_DELETE_ACCOUNT = 15;

    public static final int UC_DISCOVER_SEARCH = 16;
    public static final int UC_DISCOVER_GET_STATUS = 17;

    public static final int UC_DISCOVER_EXPORT_LOG = 18;   /// Export Log
    public static final int UC_DISCOVER_REBOOT = 19;   /// Reboot Device
    public static final int UC_DISCOVER_REMOTE_MAINT = 20;   /// Remote maintenance

    public static final int UC_DISCOVER_DO_UPDATE = 21;
    public static final int UC_USER_RELOGIN = 22;
    public static final int UC_DISCOVER_GET_UPDATE_INFO = 23;
    public static final int UC_GET_CHANGE_DEVICES = 24;

    public static final int UC_DEVICE_AUTO_REG = 25;

    public static final int UC_SET_PAC_OPTION = 26;
    public static final int UC_LOCAL_NETWORK_INFO = 27;
    public static final int UC_APPLY_COMMAND = 28;


    /**
     * ASP_ values 0 to 14 reuse numbers already taken by the UC_ codes above. An int holding one
     * of them cannot be told apart from the other without knowing its group. The values rise in
     * the order the names list the steps: AS_ steps from 1 to 7, then GW_ steps from 8 to 14.
     */
    public static final int ASP_UNKOWN = 000;
    public static final int ASP_AS_AUTH_START = 001;
    public static final int ASP_AS_AUTH_STEP1 = 002;
    public static final int ASP_AS_AUTH_STEP2 = 003;
    public static final int ASP_AS_AUTH_DEVICE_LOGON = 004;
    public static final int ASP_AS_AUTH_GET_SERVICE_LIST = 005;   /// Get your networks, choose one service to join
    public static final int ASP_AS_AUTH_GET_NETWORKS_LIST = 006;
    public static final int ASP_AS_AUTH_SWITCH_NETWORK = 007;
    public static final int ASP_GW_AUTH_HELLO = 8;
    public static final int ASP_GW_AUTH_R1 = 9;
    public static final int ASP_GW_AUTH_R2 = 10;
    public static final int ASP_GW_AUTH_R3 = 11;
    public static final int ASP_GW_AUTH_GET_CONFIG = 12;
    public static final int ASP_GW_AUTH_BUILD_TUNNLE = 13;
    public static final int ASP_GW_AUTH_OK = 14;


    /**
     * This numbering differs from the OT_ codes. Android is DT_ANDROID (4) here but OT_ANDROID
     * (100) in the OT_ block. In this group 100 means DT_GATEWAY, and 50 means DT_SMARTNODE while
     * OT_LINUX is also 50. Keep the two codings apart.
     */
    public static final int DT_UNKOWN = 000;
    public static final int DT_MACOS = 001;
    public static final int DT_LINUX = 002;
    public static final int DT_WINDOWS = 003;
    public static final int DT_ANDROID = 004;
    public static final int DT_IOS = 005;

    public static final int DT_SMARTNODE = 50;

    public static final int DT_ROUTER = 101;
    public static final int DT_GATEWAY = 100;
    public static final int DT_NAS = 102;

    public static final int DT_CAMERA = 103;
    public static final int DT_SN = 104;
    public static final int DT_OpenWRT = 105;

    public static final int DT_V_NODE = 200;


    /*
        SN Status Definitions
     */
    public static final int CS_UNKNOWN = 0;
    /**
     * Connection states run from 0 to 9 without a gap.
     */
    public static final int CS_PREPARE = 1;
    public static final int CS_CONNECTING = 2;
    public static final int CS_CONNECTED = 3;
    public static final int CS_DISCONNECTED = 4;

    /**
     * CS_ESTABLISHED, declared below at 200, lies outside the 0 to 9 range. A test for
     * CS_AUTHENTICATED (5) therefore does not match a status that holds 200.
     */
    public static final int CS_AUTHENTICATED = 5;
    public static final int CS_UNACTIVE = 6;
    public static final int CS_ACTIVING = 7;
    public static final int CS_DISCONNECTING = 8;
    public static final int CS_WAIT_RECONNECTING = 9;

    // ESTABLISHED = DHCPD_ALLOCAED + COMM_CFM + OPEN_VPN_KEY + AUX_AUTHED
    public static final int CS_ESTABLISHED = 200; // 表示 CS_AUTHENTICATED 下的一个子状态. Backend 子状态, UI 中用不着. 本子集下可接受业务交互.

    /*
        SN Disconnect Reason Definitions
     */
    public static final int DR_CONNECTED = -1;

    /**
     * Reasons proper start at 1. DR_CONNECTED (-1) and DR_UNSET (0) are the only values below 1,
     * so reason > 0 separates real disconnect reasons from both.
     */
    public static final int DR_UNSET = 0;
    public static final int DR_BY_USER = 1;
    public static final int DR_MISVERSION = 2;
    public static final int DR_NETWORK = 3;

    public static final int DR_MISSING_INFO = 4;
    /**
     * DR_ numbers do not mirror the CE_ codes of the same name. DR_INVALID_USER is 5 while
     * CE_INVALID_USER is 7, and DR_INVALID_AUTHORIZATION is 21 while CE_INVALID_AUTHORIZATION is
     * 27. Only a few pairs match, such as 20 for AUX_AUTH_DISMATCH. Converting between the two
     * groups needs a name-by-name mapping, not the raw number.
     */
    public static final int DR_INVALID_USER = 5;
    public static final int DR_INVALID_PASS = 6;
    public static final int DR_DEVICE_DELETED = 7; // -- 设备删除
    public static final int DR_DEVICE_ONLINE = 8; // -- 设备在线

    public static final int DR_DEVICE_DISABLED = 9;// -- 设备禁用
    public static final int DR_MAX_DEVICE = 10; // -- 定帐数量不足
    public static final int DR_NO_NETWORK = 11;
    public static final int DR_KO_USER_REMOVED = 12;
    public static final int DR_KO_DEVICE_REMOVED = 13;

    public static final int DR_KO_DEVICE_DELETED = 14;
    public static final int DR_TUN_DEVICE = 15; // -- 虚拟网络设备异常
    public static final int DR_DTYPE_CHANGED = 16; // -- 设备类型更改
    /**
     * From here on the values are not declared in numeric order: 25 to 30 appear shuffled. Numbers
     * 17 to 19 and 22 to 24 have no name, so a switch over these constants sends them to its
     * default branch.
     */
    public static final int DR_AUX_AUTH_DISMATCH = 20;
    public static final int DR_INVALID_AUTHORIZATION = 21;
    public static final int DR_TRY_TOO_MANY_TIMES = 27;
    public static final int DR_CALL_THIRD_API_FAIL = 29;
    public static final int DR_INVALID_DEVICE_CLASS = 28;
    public static final int DR_INVALID_SMS = 25;
    public static final int DR_INVALID_CODE = 30;
    public static final int DR_INVALID_TICKET = 26;

    /**
     * These client-side reasons use 2018 to 2021, far above the reasons listed earlier. They are
     * declared out of numeric order too: 2019, 2018, 2021, 2020.
     */
    public static final int DR_CONNECT_TIMEOUT = 2019;
    public static final int DR_VPN_PERMISSION_DENIED = 2018;
    public static final int DR_READ_PHONE_STATE_PERMISSION_DENIED = 2021; //ACCESS_NETWORK_STATE READ_PHONE_STATE
    public static final int DR_VPN_TUNNEL_IS_OCCUPIED = 2020;


    /*
     * Auxiliary Authentication modes
     */
    public static final int AUX_AUTHENTICATE_MODE_NONE = 0;

    /*
     * Event Code Definitions
     */
    public static final int EC_STATUS_CHANGE = 001;
    public static final int EC_DEVICE_CHANGE = 002;
    public static final int EC_SWITCHNET_COMPLETE = 003;
    public static final int EC_UPDATE = 004;
    public static final int EC_NETWORK_CHANGE = 005;

    /**
     * No event is named 6, so this one is 7; 007 is octal and gives the same value.
     */
    public static final int EC_ROUTE_CHANGE = 007;

    public static final int EC_APPLY_COMMAND = 8;

    // 后台网络消息通知
    public static final int EC_AS_MESSAGE_NOTIFY = 11;



    /*
     * VPN Service Attached to Parameters
     */
    public static final String basePath = "/SDVN/";

    /**
     * Kick-out reasons start at 1, so 0 matches none of them.
     */
    public static final int KR_DEVICE_REMOVED = 1;
    public static final int KR_MEMBER_REMOVED = 2;
    public static final int KR_DEVICE_DEACTIVATE = 3;;

    public static final int DISCO_STATUS_NOMAL = 0;
    public static final int DISCO_STATUS_HAVE_UPDATE = 1;
    public static final int DISCO_STATUS_UPDATING = 2;
    public static final int DISCO_STATUS_UPDATEFAIL = 3;

    /**
     * HC_ codes run from 0 to 9 without a gap. The octal forms 000 to 007 equal their decimal
     * values.
     */
    public static final int HC_STOP_VPN_SERVICE = 000;
    public static final int HC_CLOSE_TUN = 001;
    public static final int HC_ESTABLISHED = 002;
    public static final int HC_CREATE_TUN_FAIL = 003;
    public static final int HC_RESTART_TUN = 004;


    public static final int HC_ACCESS_CONTROL_PANEL = 005;
    public static final int HC_UPDATE_AVALIABLE = 006;
    public static final int HC_COPY_TO_CLIPBOARD = 007;
    public static final int HC_DLT_STATUS_CHANGED = 8;
    public static final int HC_REVOKE_TUN = 9;


    /**
     * The first four values are the single bits 1, 2, 4 and 8. They can be combined with | and
     * each one tested with & without touching the others.
     */
    public static final int DF_ADCONTROLLER = 001;
    public static final int DF_ACCESS_INTERNET = 002;
    public static final int DF_ACCESS_SUBNET = 004;
    public static final int DF_HIDDEN_DEVICE = 8;
    public static final int DF_CHECK_OWNER = 22;


    /*
     * VIP features
     */
    public final static int VIP_FEATURE_DLT = 001;///路由跳转
    public final static int VIP_FEATURE_ST = 002;
    public final static int VIP_FEATURE_CHANGE_ALGO = 004;
    /**
     * 010 and 020 are octal, so VIP_FEATURE_GW_BCAST is 8 and VIP_FEATURE_GW_MCAST is 16. Together
     * with 1, 2 and 4 above, each feature holds its own bit. For example, VIP_FEATURE_DLT |
     * VIP_FEATURE_GW_MCAST is 17, and 17 & VIP_FEATURE_ST is 0.
     */
    public final static int VIP_FEATURE_GW_BCAST = 010;
    public final static int VIP_FEATURE_GW_MCAST = 020;


    /**
     * Authentication methods without any reference to the SNuser.
     * May be used in intermediate procedures.
     */
    public static final int AUTH_METHOD_ACCPWD = 1; /* username / password */
    /**
     * Methods start at 1, so 0 matches no authentication method.
     */
    public static final int AUTH_METHOD_SMS = 2; /* mobile-code or mail-code */
    public static final int AUTH_METHOD_TICKET = 3;
    public static final int AUTH_METHOD_THIRD_CODE = 4; /* 第三方登录后获取的code */


    /**
     * 网络的 shareStyle
     */
    public final static int SC_NONE = 000;
    public final static int SC_TX = 001;
    public final static int SC_RX = 002;
    /**
     * SC_BOTH equals SC_TX | SC_RX (1 | 2 = 3), so (style & SC_TX) != 0 holds for both SC_TX and
     * SC_BOTH.
     */
    public final static int SC_BOTH = 003;

    public final static int OT_SMARTNODE = 200;
    public final static int OT_WINDOWS = 150;
    /**
     * Written as octal 001, this is 1. It is the only OS code in this block that is not a multiple
     * of 50.
     */
    public final static int OT_OSX = 001;
    public final static int OT_LINUX = 50;
    public final static int OT_ANDROID = 100;
    public final static int OT_IOS = 250;

}
