/*
 * Holds absolute URLs as string constants for the cloud account service, document pages, share
 * links and external cloud-drive APIs. Most service endpoints are ONE_SERVER_IP plus an
 * /oneserver/api/v1 or /v2 path, so their host is chosen in one place. The document pages, share
 * page bases and external URLs are full literals that do not follow it. The launcher and firmware
 * upgrade URLs already end in a client query parameter, so any further parameter has to be joined
 * with & rather than ?. There are no methods or state.
 */
package com.lenovo.smartpan.constant;

public class OneServerAPIs {

    /**
     * Both service hosts include the scheme and have no trailing slash, so paths that begin with /
     * join onto them directly.
     */
    public static final String ONE_SERVER_RELEASE = "https://api.nas-vendor.example";
    public static final String ONE_SERVER_STAGING = "http://203.0.113.10:9001";
    /**
     * Every constant built on ONE_SERVER_IP takes its host from this line. It points at the
     * release host, and no constant shown here refers to ONE_SERVER_STAGING.
     */
    public static final String ONE_SERVER_IP = ONE_SERVER_RELEASE;
    /**
     * Unlike the service hosts above, this base ends with a slash, so text appended to it must not
     * start with one to avoid a double slash.
     */
    public static final String ONE_SERVER_ALIYUN = "https://ota.nas-vendor.example/";
    //用户信息
    public static final String ONE_SERVER_USER_INFO = ONE_SERVER_IP + "/oneserver/api/v1/user/info";
    //用户信息
    public static final String ONE_SERVER_USER = ONE_SERVER_IP + "/oneserver/api/v2/user/info";
    //登录
    public static final String ONE_SERVER_LOGIN = ONE_SERVER_IP + "/oneserver/api/v1/user/login";
    //绑定
    public static final String ONE_SERVER_BIND = ONE_SERVER_IP + "/oneserver/api/v1/user/bind";
    //注册
    public static final String ONE_SERVER_REGISTER = ONE_SERVER_IP + "/oneserver/api/v1/user/register";
    //解绑
    public static final String ONE_SERVER_UNBIND = ONE_SERVER_IP + "/oneserver/api/v1/user/unbind";
    //忘记密码
    public static final String ONE_SERVER_FOREGETPWD = ONE_SERVER_IP + "/oneserver/api/v1/user/forget/passwd";
    //修改密码
    public static final String ONE_SERVER_MODIFYPWD = ONE_SERVER_IP + "/oneserver/api/v1/user/modify/passwd";
    //设备列表
    public static final String ONE_SERVER_DEVICES = ONE_SERVER_IP + "/oneserver/api/v1/user/devices";
    //用户列表头像
    public static final String ONE_SERVER_LIST_AVATAR = ONE_SERVER_IP + "/oneserver/api/v2/user/list/avatar";
    //验证码
    public static final String ONE_SERVER_CAPTCHA = ONE_SERVER_IP + "/oneserver/api/v1/user/code";

    /**
     * Versions vary per endpoint, not per service. This device info path is v2, while
     * ONE_SERVER_BAIDU_INFO below is v1.
     */
    public static final String ONE_SERVER_TIANYI_INFO = ONE_SERVER_IP + "/oneserver/api/v2/user/device/tianyi";

    /**
     * The oauth route here is v2, while ONE_SERVER_AUTH_MI further down is a v1 oauth route. The
     * version segment has to be checked per constant.
     */
    public static final String ONE_SERVER_OAUTH_LENOVO = ONE_SERVER_IP + "/oneserver/api/v2/oauth/lenovo";
    /**
     * The external auth and API bases are full literals and stay the same when ONE_SERVER_IP
     * changes.
     */
    public static final String ONE_TIANYI_AUTH_URL = "https://api.cloud.189.cn/app/oauth/";

    // tianyi
    public static final String ONE_TIANYI_API_URL = "https://api.cloud.189.cn/app/open/api";

    //切换设备管理员
    public static final String ONE_SERVER_CHANGE_ADMIN = ONE_SERVER_IP + "/oneserver/api/v1/user/modify/admin";

    //设备名称
    public static final String ONE_SERVER_DEVICE_NAME = ONE_SERVER_IP + "/oneserver/api/v1/user/device/info";

    /**
     * A v1 path under /user/device, beside the v2 device routes above.
     */
    public static final String ONE_SERVER_BAIDU_INFO = ONE_SERVER_IP + "/oneserver/api/v1/user/device/baidu";

    //认证信息
    public static final String ONE_SERVER_AUTH_INFO = ONE_SERVER_IP + "/oneserver/api/v1/auth/code";
    //认证autocode
    public static final String ONE_SERVER_AUTH_CODE = ONE_SERVER_IP + "/oneserver/api/v1/auth/gen/code";
    //授权码
    public static final String ONE_SERVER_AUTH_PERMIT_CODE = ONE_SERVER_IP + "/oneserver/api/v1/auth/permit/code";

    public static final String ONE_SERVER_AUTH_MI = ONE_SERVER_IP + "/oneserver/api/v1/oauth/mi";

    /**
     * Sits with the other /auth routes under v1: code, gen/code, permit/code and this update/code
     * are four distinct paths.
     */
    public static final String ONE_SERVER_UPDATE_CODE = ONE_SERVER_IP + "/oneserver/api/v1/auth/update/code";
    //移除用户
    public static final String ONE_SERVER_REMOVEUSER = ONE_SERVER_IP + "/oneserver/api/v1/user/remove";
    // 设备状态信息
    public static final String ONE_SERVER_DEVICE_STATUS = ONE_SERVER_IP + "/oneserver/api/v1/device/status";

    //邀请用户
    public static final String ONE_SERVER_INVITEUSER = ONE_SERVER_IP + "/oneserver/api/v1/user/invite";

    //设备重启
    public static final String ONE_SERVER_DEVICE_REBOOT = ONE_SERVER_IP + "/oneserver/api/v1/device/reboot";
    //设备硬盘格式化
    public static final String ONE_SERVER_HDFORMAT = ONE_SERVER_IP + "/oneserver/api/v1/device/hdformat";

    //创建订单
    public static final String ONE_SERVER_CREATE_ORDER_PAY = ONE_SERVER_IP + "/oneserver/api/v2/order/pay";
    //设备启动器信息
    public static final String ONE_SERVER_LAUNCHER_INFO = ONE_SERVER_IP + "/oneserver/api/v1/app/launcher?client=android";
    //刷新用户token
    public static final String ONE_SERVER_REFRESH_TOKEN = ONE_SERVER_IP + "/oneserver/api/v1/user/refresh/token";
    //反馈信息
    public static final String ONE_SERVER_FEEDBACK = "https://docs.nas-vendor.example/doc/feedback.html";
    //隐私政策
    public static final String ONE_SERVER_PRIVACY = "https://docs.nas-vendor.example/doc/privacy.html";
    //政策声明
    public static final String ONE_SERVER_POLICY = "https://docs.nas-vendor.example/doc/policy.html";
    //帮助中心
    public static final String ONE_SERVER_HELP = "http://help.nas-vendor.example/app/list/p_207.html";
    //固件升级信息
    public static final String ONE_SERVER_UPGRADE_INFO = ONE_SERVER_IP + "/oneserver/api/v1/app/upgrade?client=firmware";

    /**
     * These static pages live on the docs host, not under ONE_SERVER_IP, so switching the service
     * host leaves them unchanged.
     */
    public static final String ONE_SERVER_VIEW_PAGER = "https://docs.nas-vendor.example/lunbo/config.json";
    //教程
    public static final String ONE_SERVER_HELP_USER = "https://docs.nas-vendor.example/help.html";
    public static final String ONE_SERVER_HELP_WANWU = "https://docs.nas-vendor.example/wanwu/index.html";
    //免费升级额度
    public static final String ONE_SERVER_ALLOWANCE = "https://docs.nas-vendor.example/doc/allowance.html";
    public static final String ONE_SERVER_GUIDE = "https://docs.nas-vendor.example/doc/guide.html";
    /**
     * The two guide pages differ only in the _a1 file-name suffix.
     */
    public static final String ONE_SERVER_GUIDE_A1 = "https://docs.nas-vendor.example/doc/guide_a1.html";

    //分享
    public static final String ONE_SERVER_SHARE_URL = "https://api.nas-vendor.example/s/#/";
    /**
     * ONE_SERVER_SHARE_URL holds the same text as ONE_SERVER_SHARE_RELEASE but is a separate
     * literal. Neither share base follows ONE_SERVER_IP, so moving to staging means changing the
     * share base on its own. Because each base ends in #/, anything appended lands in the URL
     * fragment, which browsers do not send to the server.
     */
    public static final String ONE_SERVER_SHARE_RELEASE = "https://api.nas-vendor.example/s/#/";
    public static final String ONE_SERVER_SHARE_STAGING = "http://203.0.113.10:9001/s/#/";
    /**
     * This is the API route for shares under v2/share/file. It is distinct from the page bases
     * above, which end in #/.
     */
    public static final String ONE_SERVER_SHARE = ONE_SERVER_IP + "/oneserver/api/v2/share/file";

    //我的分享
    public static final String ONE_SERVER_SHARE_FILE = ONE_SERVER_IP + "/oneserver/api/v2/user/share/file";
    /**
     * Share listing and deletion sit under /v2/user/share, not under the /v2/share path of
     * ONE_SERVER_SHARE.
     */
    public static final String ONE_SERVER_SHARE_DELETE = ONE_SERVER_IP + "/oneserver/api/v2/user/share/delete";
    /**
     * Extends ONE_SERVER_HDFORMAT's path with a /result segment.
     */
    public static final String ONE_SERVER_FORMAT_RESULT = ONE_SERVER_IP + "/oneserver/api/v1/device/hdformat/result";


    //获取设备基本信息
    public static final String ONE_SERVER_DEVICE_INFO = ONE_SERVER_IP + "/oneserver/api/v1/device/info";

    //创建满用户订单
    public static final String ONE_SERVER_CREATE_MAX_USERS_ORDER = ONE_SERVER_IP + "/oneserver/api/v2/order/maxusers/create";
    //设备最大在线用户数
    public static final String ONE_SERVER_TERMINAL = ONE_SERVER_IP + "/oneserver/api/v2/user/terminal";
    //设备在线终端限制
    public static final String ONE_SERVER_TERMINAL_LIMIT = ONE_SERVER_IP + "/oneserver/api/v2/user/terminal/limit";
    //根据序列号解析设备
    public static final String ONE_SERVER_DEVICE_INFO_BY_SN = ONE_SERVER_IP + "/oneserver/api/v1/device";
    //判断设备是否是管理员
    public static final String ONE_SERVER_USER_IS_ADMIN = ONE_SERVER_IP + "/oneserver/api/v1/user/device";
    //邀请码生成
    public static final String ONE_SERVER_USER_INVITE_GEN_CODE = ONE_SERVER_IP + "/oneserver/api/v1/user/invite/gen/code";
    //实时查询邀请码
    public static final String ONE_SERVER_USER_INVITE_CODE_INFO = ONE_SERVER_IP + "/oneserver/api/v1/user/invite/code";
    //设置设备时 使用邀请码绑定
    public static final String ONE_SERVER_USER_INVITE_CODE_JOIN = ONE_SERVER_IP + "/oneserver/api/v1/user/invite/code/join";
    //成员列表
    public static final String ONE_SERVER_USERS = ONE_SERVER_IP + "/oneserver/api/v1/user/device/members";
    //获取摄像机列表
    public static final String ONE_SERVER_USER_MI_CAMERAS = ONE_SERVER_IP + "/oneserver/api/v1/user/mi/cameras";
    //校验摄像机
    public static final String ONE_SERVER_USER_CAMERAS_CHECK = ONE_SERVER_IP + "/oneserver/api/v1/user/mi/camera/check/pin";

    //创建百度网盘授权码
    public static final String ONE_SERVER_USER_BAIDU_TOKEN = ONE_SERVER_IP + "/oneserver/api/v1/user/device/baidu/token";
    //绑定百度网盘
    public static final String ONE_SERVER_USER_BAIDU_BIND = ONE_SERVER_IP + "/oneserver/api/v1/user/device/baidu/bind";
    //解绑百度网盘
    public static final String ONE_SERVER_USER_BAIDU_UNBIND = ONE_SERVER_IP + "/oneserver/api/v1/user/device/baidu/unbind";
    //反馈信息
    public static final String ONE_SERVER_USER_FEEDBACK = ONE_SERVER_IP + "/oneserver/api/v1/user/feedback";
    //百度网盘数据库接口
    public static final String ONE_BAIDU_FILE_DB_URL = "https://pan.baidu.com/api/categorylist";
    //百度网盘接口
    public static final String ONE_BAIDU_FILE_URL = "https://pan.baidu.com/rest/2.0/xpan/file";
    /**
     * These three drive URLs are absolute and independent of ONE_SERVER_IP. This one shares the
     * REST prefix of ONE_BAIDU_FILE_URL but ends in nas instead of file.
     */
    public static final String ONE_BAIDU_URL = "https://pan.baidu.com/rest/2.0/xpan/nas";

    //设备操作
    public static final String ONE_SERVER_DEVICE_OPERATION = ONE_SERVER_IP + "/oneserver/api/v1/user/device/operation";

    //天翼云盘用户授权
    public static final String ONE_SERVER_USER_TIANYI_TOKEN = ONE_SERVER_IP + "/oneserver/api/v2/user/device/tianyi/token";
    //天翼云盘绑定
    public static final String ONE_SERVER_USER_TIANYI_BIND = ONE_SERVER_IP + "/oneserver/api/v2/user/device/tianyi/bind";
    //天翼云盘解绑
    public static final String ONE_SERVER_USER_TIANYI_UNBIND = ONE_SERVER_IP + "/oneserver/api/v2/user/device/tianyi/unbind";

}
