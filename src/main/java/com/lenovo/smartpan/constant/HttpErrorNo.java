/*
 * Turns numeric error codes from three sources into user-facing text taken from Android string
 * resources: the app's backend server, the Baidu netdisk API, and the storage device itself. Each
 * of getServerMsg, getBaiduMsg and getDeviceMsg logs its input, then walks an if/else chain
 * comparing errNo against the constants declared here. The first match replaces errMsg with a
 * resource string, and a code with no branch returns the caller's errMsg unchanged. All three read
 * resources through one application Context held in a static field. getBaiduMsg may call itself
 * when handed ERR_DEFAULT with a JSON body. Several constants share a value, so what a number
 * means depends on which mapper the caller chooses.
 */
package com.lenovo.smartpan.constant;

import android.content.Context;

import com.bosphere.filelogger.FL;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the constants and the three mappers directly on the
 * class. Values fall into separate ranges: HTTP-style codes (401, 502, 504), client-side codes
 * 5000 to 5006, Baidu codes, and negative device and server codes.
 */
public class HttpErrorNo {
    /*需要跳转到登录页*/
    //设备请求token失效代码
    public static final int ERR_TOKEN_TIMEOUT = 401;
    //网断了
    public static final int ERR_NETWORK = 5003;
    /**
     * Sits in the positive 5000 to 5006 block with ERR_JSON_EXCEPTION through ERR_DEFAULT. None of
     * the Baidu codes or negative device and server codes fall in that block, so these numbers
     * never collide with a code from the other sources.
     */
    public static final int ERR_UNABLE_HOST = 5004;
    //请求超时
    public static final int ERR_TIMEOUT = 504;
    //服务器错误
    public static final int ERR_DEVICE = 502;
    //服务器断了
    public static final int ERR_CONNECT_REFUSED = 5001;
    //连接异常
    public static final int ERR_FORMAT_FAILURE = 5002;
    //json解析异常
    public static final int ERR_JSON_EXCEPTION = 5000;
    //参数异常
    public static final int ILLEGAL_ARGUMENT = 5005;
    //默认
    public static final int ERR_DEFAULT = 5006;
    //==========================百度错误代码===========================
    //百度服务失败
    private static final int ERR_BAIDUPAN_FAILURE = 1;
    //参数无效
    public static final int ERR_BAIDUPAN_PARAMETER = 2;
    //使用未经授权的accesstoken
    public static final int ERR_BAIDUPAN_WEIGHT_ACCESS_TOKEN = -6;
    //创建superfile时,file_content的内容不存在
    private static final int ERR_BAIDUPAN_FILE_CONTENTS_ACCESS = -7;
    //图片容量满
    private static final int ERR_BAIDUPAN_FILE_CONTENTS_EXIST = -8;
    //图或文件不存在
    private static final int ERR_BAIDUPAN_FILE_CONTENTS_INEXIST = -9;
    //用户的自有网盘，容量已经超限
    private static final int ERR_BAIDUPAN_SPACE_FULL = -10;
    //创建superfile时读取file_content失败
    private static final int ERR_BAIDUPAN_CREATE_SUPERFILE = 10;
    //用户未绑定设备；
    private static final int ERR_BAIDUPAN_UNBIND_USER_DEVICE = 42650;
    //设备型号不正确或序列号错误；设备报文错误或数据错误等
    private static final int ERR_BAIDUPAN_HEADWARE_OFFLINE = 42651;
    //当前为该设备添加外设USB状态，需要先解绑后，才能绑定到局域网状态
    private static final int ERR_BAIDUPAN_UNINTRUSIVE_DEVICE_USB = 42652;
    //传入key不合法
    private static final int ERR_BAIDUPAN_LIECNSE_KEY = 42614;
    //接口稀释，返回数据被其他接口占用
    private static final int ERR_BAIDUPAN_GENERAL_DOWNGRADE = 100;
    //接口访问超过限制
    private static final int ERR_BAIDUPAN_OVERVIST = 42000;
    //接口调用次数达上限
    private static final int ERR_BAIDUPAN_RAND_CHECKOUT = 42001;
    //全局黑名单未拨测接口，禁止拨测
    private static final int ERR_BAIDUPAN_FUNCTION_OFFLINE = 42999;
    //access_token无效
    private static final int ERR_BAIDUPAN_TOKEN_INVALID = 42615;
    //设备未注册
    private static final int ERR_BAIDUPAN_DEVICE_REGISTERED = 42101;
    //设备数达到上限
    private static final int ERR_BAIDUPAN_BIND_MAX_DEVICE = 42102;
    //设备关联用户达到上限
    private static final int ERR_BAIDUPAN_BIND_MAX_USER = 42103;
    //空间容量已用完
    private static final int ERR_BAIDUPAN_CAPACITY_FULL = 42610;
    //上传流量超限
    private static final int ERR_BAIDUPAN_UPPER_LIMIT_UPLOAD = 42611;
    //部分文件已创建
    private static final int ERR_BAIDUPAN_PART_OF_UPLOAD = 42620;
    //用户网盘空间已满，无法完成操作
    private static final int ERR_BAIDUPAN_QUOTA_FULL = 42601;
    //备份设备离线或帐号不对
    private static final int ERR_BAIDUPAN_DEVICE_OFFFLINE = 42602;
    //超过单用户单日下载次数的限制
    private static final int ERR_BAIDUPAN_LIMIT_DOWNLOAD = 42603;
    //超过单个BT文件大小限制
    private static final int ERR_BAIDUPAN_LIMIT_BT_FILE = 42604;
    //超过单个BT包内文件数量限制
    private static final int ERR_BAIDUPAN_LIMIT_BATCH_FILE = 42605;
    //该远程下载接口已微关停，请使用最新的接口
    private static final int ERR_BAIDUPAN_REMOTE_DOWNLOAD_TASK = 42606;
    //下载资源失败
    private static final int ERR_BAIDUPAN_RESOLVE = 42607;
    //超出试用期,只可访问自己的网盘
    private static final int ERR_BAIDUPAN_PROBATION_FINISH =42612;

    //===============自定内部错误代号====================
    //原设备不允许执行换盘逻辑
    public static final int ERR_OLD_DISK_CAN_MOUNT = -40040;
    //配对新网盘时，没有硬盘挂载
    public static final int ERR_NO_DISK_MOUNT = -40041;
    //管理员不一致
    public static final int ERR_ADMIN_NO_SAME = -40042;
    //用户达上限
    public static final int ERR_USER_MAX = -40043;
    //移除原设备失败
    public static final int ERR_DISK_TRANSFER = -40044;

    //===============服务器返回错误代号====================
    //协议异常
    //未登陆
    public static final int ERR_ONE_NO_LOGIN = -40001;
    //请求错误
    public static final int ERR_ONE_REQUEST = -40000;
    //参数不合法
    public static final int ERR_ONE_PARAM = -40002;
    //权限错误
    public static final int ERR_ONE_PERMISION = -40003;
    //文件不存在
    public static final int ERR_ONE_NO_FOUND = -40004;
    //文件已存在
    public static final int ERR_ONE_EXISTED = -40005;
    //sata未初始化
    public static final int ERR_ONE_NO_SATA = -40010;
    //sqlite异常
    public static final int ERR_ONE_SQL_REBUILD = -40011;
    //sata处于standby状态
    public static final int ERR_ONE_SATA_STANDBY = -40012;
    //用户名不合法
    public static final int ERR_ONE_NO_USERNAME = -41001;
    //密码错误
    public static final int ERR_ONE_PASSWORD = -41002;
    //用户已存在
    public static final int ERR_ONESERVER_USEREXIST = -41003;
    //验证码错误
    public static final int ERR_ONESERVER_CAPTCHA = -41004;
    //用户未注册
    public static final int ERR_ONESERVER_USER_UNREGISTED = -41005;
    //用户空间不足
    public static final int ERR_ONE_USER_SPACE = -41004;
    //photo_md 生成错误
    public static final int ERR_ONE_FILELIST = -42000;
    //加密密码存储失败
    public static final int ERR_ONE_ENCRYPT_PASSWORD = -42001;
    //用户无权限删除多媒体
    public static final int ERR_ONE_DELETE_PERM = -45001;
    //设备找不到
    public static final int ERR_ONESERVER_DEVICE_NOT_FOUND = -45004;
    //设备不在线
    public static final int ERR_ONESERVER_DEVICE_OFFLINE = -45005;
    //设备未绑定，或者绑定出错,或者token过期
    public static final int ERR_ONESERVER_DEVICE_BOUND = -45002;
    //设备信息未上报
    public static final int ERR_ONESERVER_DEVICE_NOT_REGISTED = -45007;
    //用户不存在
    public static final int ERR_ONESERVER_NO_USER = -41001;
    //密码错误
    public static final int ERR_ONESERVER_PASSWORD = -41002;
    //设备用户数达到上限
    public static final int ERR_ONESERVER_DEVICE_USER_MAX = -45008;
    //无效SN
    public static final int ERR_ONESERVER_INVALID_SN = -45006;

    //备份文件
    //请求失败
    public static final int ERR_ONESERVER_MI_SERVICE = -47001;
    //get_code重新获取code
    public static final int ERR_ONESERVER_MI_LOGIN_CODE = -47002;
    //登录失效重新登录
    public static final int ERR_ONESERVER_MI_LOGIN_INVALID = -47003;

    //备份文件 和H5 一致
    //请求失败
    public static final int ERR_ONESERVER_BAIDU_TOKEN_ERROR = -48001;
    //用户未绑定授权码
    public static final int ERR_ONESERVER_BAIDU_NO_BIND = -48003;
    //已和账号绑定了
    public static final int ERR_ONESERVER_BAIDU_BIND_ACCOUNT = -48004;

    //请求失败
    public static final int ERR_ONESERVER_MEMENET_RESPONSE = -46001;

    //天翼网盘备份文件
    //请求失败
    public static final int ERR_ONESERVER_TIANYI_TOKEN_ERROR = -49001;
    //用户未绑定授权码
    public static final int ERR_ONESERVER_TIAONYI_NO_BIND = -49003;
    //已和账号绑定了
    public static final int ERR_ONESERVER_TIANYI_BIND_ACCOUNT = -49004;

    //用户级别问题
    public static final int ERR_ONESERVER_REQUEST = -40000;
    /**
     * Holds the same value, -40001, as ERR_ONE_NO_LOGIN. getServerMsg turns -40001 into
     * tip_identity_error, while getDeviceMsg turns the same number into tip_login_again.
     */
    public static final int ERR_ONESERVER_IDENTITY_ERROR = -40001;
    /**
     * Holds the same value, -40002, as ERR_ONE_PARAM. Both mappers give tip_params_error for it,
     * so the result does not depend on which one is called.
     */
    public static final int ERR_ONESERVER_PARAM = -40002;
    //用户无权限执行此操作
    public static final int ERR_ONESERVER_PERMISSION = -40003;
    //请求超时
    public static final int ERR_ONESERVER_REQUEST_TIMEOUT = -40008;
    //没有可升级的版本
    public static final int ERR_ONESERVER_NO_UPGRADE = -40020;
    //HD不一致，或者硬盘管理器没有检测到硬盘
    public static final int ERR_ONESERVER_HDERROR = -40010;
    //无效邀请码
    public static final int ERR_ONESERVER_CODE_INVALID = -41010;
    //邀请码已被使用
    public static final int ERR_ONESERVER_CODE_USED = -41011;
    //用户已经存在
    public static final int ERR_ONESERVER_CODE_USED_EXIST = -41012;
    /**
     * 授权码在过期
     */
    public static final int ERR_ONESERVER_AUTH_CODE_INVALID = -41020;
    /**
     * 授权码已经被使用
     */
    public static final int ERR_ONESERVER_AUTH_CODE_USED = -41021;
    /**
     * 绑定失败，拒绝绑定
     */
    public static final int ERR_ONESERVER_BIND_REFUSED = -41031;

    /*设备抛出异常*/
    //获取挂载信息为空
    public static final int ERR_SATA_NOT_FOUND = -43004;
    /*硬盘未初始化*/
    public static final int ERR_SATA_NOT_INIT = -43007;
    /*sata初始化获取失败*/
    private static final int ERR_SATA_GET_INIT = -43008;
    /*sata初始化状态更改失败*/
    private static final int ERR_SATA_UPDATE = -43009;
    /*硬盘空间不足格式化*/
    private static final int ERR_SATA_FORMAT_SPACE = -43011;
    /*打开数据库异常*/
    private static final int ERR_SATA_SQL = -40013;
    /*查询数据库异常*/
    private static final int ERR_SATA_SQL_QUERY = -40014;
    /*测试结果为空*/
    public static final int ERR_CHECK_DISK_NO_TEST = -43014;
    /*硬盘分组信息异常*/
    public static final int ERR_SATA_GROUP_INFO = -43012;

    /*保险箱密码长度不一致*/
    private static final int ERR_PASSWOR_LENGTH_ERROR = -42014;
    /*保险箱新旧密码不能相同*/
    private static final int ERR_PASSWOR_SAME = -42015;
    /*保险箱密码错误*/
    private static final int ERR_PASSWOR_ERROR = -42017;
    /*保险箱回答问题不正确*/
    private static final int ERR_SAFEBOX_ANSWER = -42016;
    /*保险箱配置文件错误*/
    private static final int ERR_SAFEBOX_CONFIG_ERROR = -42021;
    /*保险箱未初始化*/
    private static final int ERR_SAFEBOX_SYS_ERROR = -42022;
    /*保险箱被其他接口占用*/
    public static final int ERR_SAFEBOX_OTHER_USE = -42024;

    /*无效的任务ID*/
    public static final int ERR_TASK_PID = -42010;
    /*临时文件不存在*/
    public static final int ERR_TASK_TMP_NOT_FOUND = -42011;
    /*任务偏移量未改变 异常*/
    public static final int ERR_TASK_OFFSET_ONE = -42012;
    /*任务偏移量变小 异常*/
    public static final int ERR_TASK_OFFSET_TWO = -42013;
    /*任务空间不足 异常*/
    public static final int ERR_TASK_NO_SPACE = -41005;
    /*不支持fat32硬盘*/
    public static final int ERR_TASK_FAT32 = -42025;
    /*不能再次分享此文件*/
    private static final int ERR_SHARE_AGAIN = -44004;


    /**
     * Log tag passed to FL.d in all three mappers and to LogUtils.p in getDeviceMsg.
     */
    private static final String TAG = "HttpErrorNo";
    /**
     * Captured once, when the class is first loaded, from MyApplication.getAppContext(). Every
     * mapping branch below resolves its string through context.getResources(), so the text follows
     * this Context's resource configuration.
     */
    private static Context context = MyApplication.getAppContext();

    //==========服务器接口===============
    public static String getServerMsg(int errNo, String errMsg){
        // Logs the raw code and message before any mapping, so the server's own text stays in the
        // log even when a branch replaces it.
        FL.d(TAG, "Server, errNo=" + errNo + ";  errMsg=" + errMsg);

        // ERR_DEFAULT (5006) shares this branch with -40000, so a generic client-side failure and
        // a server request error show the same tip_request_failed text.
        if(errNo == ERR_ONESERVER_REQUEST || errNo == ERR_DEFAULT){
            //-40000 对外提示server error
            //登录时网不好会出现该情况
            errMsg = context.getResources().getString(R.string.tip_request_failed);
        }else if(errNo == ERR_ONESERVER_PARAM){
            // -40002 gives the same text here as in getDeviceMsg.
            errMsg = context.getResources().getString(R.string.tip_params_error);
        }else if(errNo == ERR_ONESERVER_PERMISSION){
            // A server permission error (-40003) is shown as a prompt to log in as admin rather
            // than as a generic denial.
            errMsg = context.getResources().getString(R.string.tip_login_admin);
        }else if(errNo == ERR_ONESERVER_REQUEST_TIMEOUT){
            // -40008 is a server-reported timeout and is separate from the HTTP-style ERR_TIMEOUT
            // (504), which only getDeviceMsg handles.
            errMsg = context.getResources().getString(R.string.tip_request_timeout);
        }else if(errNo == ERR_ONESERVER_USEREXIST){
            // -41003 and ERR_ONESERVER_CODE_USED_EXIST (-41012) both end on
            // tip_user_already_exists, so the user cannot tell the two apart from the text.
            errMsg = context.getResources().getString(R.string.tip_user_already_exists);
        }else if(errNo == ERR_ONESERVER_NO_USER){
            // -41001 equals ERR_ONE_NO_USERNAME, and both mappers give tip_user_no_exist for it.
            errMsg = context.getResources().getString(R.string.tip_user_no_exist);
        }else if(errNo == ERR_ONESERVER_CAPTCHA){
            // -41004 is also the value of ERR_ONE_USER_SPACE. In this mapper it is always read as
            // a captcha error, while getDeviceMsg reads the same number as a space shortage.
            errMsg = context.getResources().getString(R.string.tip_captcha_error);
        }else if(errNo == ERR_ONESERVER_USER_UNREGISTED){
            // -41005 is also the value of ERR_TASK_NO_SPACE. Here it always means an unregistered
            // user, while getDeviceMsg shows the task-space text for it.
            errMsg = context.getResources().getString(R.string.tip_user_unregisted);
        }else if(errNo == ERR_ONESERVER_PASSWORD){
            // -41002 equals ERR_ONE_PASSWORD, so both mappers give tip_password_error.
            errMsg = context.getResources().getString(R.string.tip_password_error);
        }else if(errNo == ERR_ONESERVER_DEVICE_OFFLINE){
            errMsg = context.getResources().getString(R.string.tip_device_offline);
        }else if(errNo == ERR_ONESERVER_HDERROR){
            // -40010 equals ERR_ONE_NO_SATA. Here it asks the user to format the disk, while
            // getDeviceMsg shows tip_no_sata for the same number.
            errMsg = context.getResources().getString(R.string.tip_sata_need_format);
        }else if(errNo == ERR_ONESERVER_DEVICE_BOUND ){
            // -45002 covers an unbound device, a failed binding and an expired token alike, and
            // all three share one message.
            errMsg = context.getResources().getString(R.string.tip_device_bound);
        }else if(errNo == ERR_ONESERVER_DEVICE_NOT_FOUND){
            errMsg = context.getResources().getString(R.string.tip_device_not_found);
        }else if(errNo == ERR_ONESERVER_IDENTITY_ERROR){
            errMsg = context.getResources().getString(R.string.tip_identity_error);
        }else if(errNo == ERR_ONESERVER_CODE_INVALID){
            errMsg = context.getResources().getString(R.string.tip_invite_code_invalid);
        }else if(errNo == ERR_ONESERVER_CODE_USED){
            errMsg = context.getResources().getString(R.string.tip_invite_code_used);
        }else if(errNo == ERR_ONESERVER_CODE_USED_EXIST){
            errMsg = context.getResources().getString(R.string.tip_user_already_exists);
        }else if(errNo == ERR_ONESERVER_MEMENET_RESPONSE){
            // Exact, case-sensitive comparison with the literal as written. errMsg must be
            // non-null for -46001, because equals is called on it. For example, (-46001, "invaild
            // device") gives pre_bind_failed, and (-46001, "timeout") gives tip_request_failed.
            if(errMsg.equals("invaild device")){
                errMsg = context.getResources().getString(R.string.pre_bind_failed);
            } else {
                errMsg = context.getResources().getString(R.string.tip_request_failed);
            }
        }else if(errNo == ERR_ONESERVER_DEVICE_NOT_REGISTED){
            errMsg = context.getResources().getString(R.string.tip_device_not_register);
        }else if(errNo == ERR_NETWORK){
            // ERR_NETWORK (5003) is mapped here and in getDeviceMsg. getBaiduMsg has no branch for
            // it, so there it passes through unchanged.
            errMsg = context.getResources().getString(R.string.network_not_available);
        }else if(errNo == ERR_TOKEN_TIMEOUT){
            // 401 is matched only in this mapper. getDeviceMsg has no branch for it and would
            // return the caller's text.
            errMsg = context.getResources().getString(R.string.tip_login_again);
            //mi 重新restore备份时使用
        }else if(errNo == ERR_ONESERVER_MI_LOGIN_CODE){
            // -47002 and -47003 are separate codes with separate messages: one asks for a fresh
            // login code, the other reports an invalid login token.
            errMsg = context.getResources().getString(R.string.tips_mi_login_code_error);
        }else if(errNo == ERR_ONESERVER_MI_LOGIN_INVALID){
            errMsg = context.getResources().getString(R.string.tips_mi_login_token_invalid);
        }else if(errNo == ERR_ONESERVER_DEVICE_USER_MAX){
            errMsg = context.getResources().getString(R.string.tips_user_size_max);
        }else if(errNo == ERR_ONESERVER_AUTH_CODE_INVALID){
            errMsg = context.getResources().getString(R.string.tips_auth_code_invalid);
        }else if(errNo == ERR_ONESERVER_AUTH_CODE_USED){
            errMsg = context.getResources().getString(R.string.tips_auth_code_used);
        }else if(errNo == ERR_ONESERVER_INVALID_SN){
            // An invalid serial number (-45006) maps to the error_device_sn_error resource.
            errMsg = context.getResources().getString(R.string.error_device_sn_error);
        }else if(errNo == ERR_ONESERVER_BIND_REFUSED){
            errMsg = context.getResources().getString(R.string.tips_bind_refused);
        }
        // Any code with no branch returns the caller's errMsg as is. For example, -45001 has no
        // branch here and comes back as the server's own text, even though getDeviceMsg would map
        // it. The same holds for -40020 (ERR_ONESERVER_NO_UPGRADE), which has no branch in this
        // mapper.
        return errMsg;
    }

    //==========百度接口===============
    public static String getBaiduMsg(int errNo, String errMsg){
        // Logs the input before mapping, and again on each recursive call from the ERR_DEFAULT
        // branch, so a wrapped JSON error shows up as two log lines.
        FL.d(TAG, "Baidu, errNo=" + errNo + ";  errMsg=" + errMsg);
        // Every Baidu constant has its own value, distinct from the others and from ERR_DEFAULT,
        // so branch order in this chain never changes the result.
        if(errNo == ERR_BAIDUPAN_FAILURE){
            errMsg = context.getResources().getString(R.string.baidupan_request_failed);
        }else if(errNo == ERR_BAIDUPAN_PARAMETER){
            errMsg = context.getResources().getString(R.string.baidupan_parameter);
        }else if(errNo == ERR_BAIDUPAN_WEIGHT_ACCESS_TOKEN){
            // -6 is a negative Baidu code, and the negative Baidu codes used here (-6 to -10) all
            // lie far above the -40000 range of the device and server codes.
            errMsg = context.getResources().getString(R.string.baidupan_weight_access_token);
        }else if(errNo == ERR_BAIDUPAN_FILE_CONTENTS_INEXIST){
            errMsg = context.getResources().getString(R.string.baidupan_file_contents_inexist);
        }else if(errNo == ERR_BAIDUPAN_UNBIND_USER_DEVICE){
            errMsg = context.getResources().getString(R.string.baidupan_unbind_user_device);
        }else if(errNo == ERR_BAIDUPAN_HEADWARE_OFFLINE){
            errMsg = context.getResources().getString(R.string.baidupan_hardware_offline);
        }else if(errNo == ERR_BAIDUPAN_UNINTRUSIVE_DEVICE_USB){
            errMsg = context.getResources().getString(R.string.baidupan_unintrusive_device_usb);
        }else if(errNo == ERR_BAIDUPAN_LIECNSE_KEY){
            // Uses the baidupan_license_key_illegal resource for the invalid-key code 42614.
            errMsg = context.getResources().getString(R.string.baidupan_license_key_illegal);
        }else if(errNo == ERR_BAIDUPAN_GENERAL_DOWNGRADE){
            errMsg = context.getResources().getString(R.string.baidupan_general_downgrade);
        }else if(errNo == ERR_BAIDUPAN_OVERVIST){
            errMsg = context.getResources().getString(R.string.baidupan_overvisit);
        }else if(errNo == ERR_BAIDUPAN_RAND_CHECKOUT){
            errMsg = context.getResources().getString(R.string.baidupan_rand_checkout);
        }else if(errNo == ERR_BAIDUPAN_FUNCTION_OFFLINE){
            errMsg = context.getResources().getString(R.string.baidupan_function_offline);
        }else if(errNo == ERR_BAIDUPAN_TOKEN_INVALID){
            errMsg = context.getResources().getString(R.string.baidupan_token_invalid);
        }else if(errNo == ERR_BAIDUPAN_DEVICE_REGISTERED){
            // 42101 maps to the baidupan_device_not_registered resource.
            errMsg = context.getResources().getString(R.string.baidupan_device_not_registered);
        }else if(errNo == ERR_BAIDUPAN_BIND_MAX_DEVICE){
            errMsg = context.getResources().getString(R.string.baidupan_bind_max_device);
        }else if(errNo == ERR_BAIDUPAN_BIND_MAX_USER){
            errMsg = context.getResources().getString(R.string.baidupan_bind_max_user);
        }else if(errNo == ERR_BAIDUPAN_FILE_CONTENTS_ACCESS){
            // -7 is checked after the 42000-range codes. Because all values are distinct, its
            // position in the chain does not matter.
            errMsg = context.getResources().getString(R.string.baidupan_file_contents_access);
        }else if(errNo == ERR_BAIDUPAN_CAPACITY_FULL){
            errMsg = context.getResources().getString(R.string.baidupan_capacity_full);
        }else if(errNo == ERR_BAIDUPAN_UPPER_LIMIT_UPLOAD){
            errMsg = context.getResources().getString(R.string.baidupan_upper_limit_upload);
        }else if(errNo == ERR_BAIDUPAN_PART_OF_UPLOAD){
            errMsg = context.getResources().getString(R.string.baidupan_part_of_upload);
        }else if(errNo == ERR_BAIDUPAN_FILE_CONTENTS_EXIST){
            errMsg = context.getResources().getString(R.string.baidupan_file_contents_exist);
        }else if(errNo == ERR_BAIDUPAN_SPACE_FULL){
            errMsg = context.getResources().getString(R.string.baidupan_space_full);
        }else if(errNo == ERR_BAIDUPAN_CREATE_SUPERFILE){
            // Code 10 sits next to -10 (ERR_BAIDUPAN_SPACE_FULL) just above, and the sign alone
            // separates the super-file failure from the full-space failure.
            errMsg = context.getResources().getString(R.string.baidupan_create_super_file);
        }else if(errNo == ERR_BAIDUPAN_RESOLVE){
            errMsg = context.getResources().getString(R.string.baidupan_resolve);
        }else if(errNo == ERR_BAIDUPAN_QUOTA_FULL){
            errMsg = context.getResources().getString(R.string.baidupan_quota_full);
        }else if(errNo == ERR_BAIDUPAN_DEVICE_OFFFLINE){
            errMsg = context.getResources().getString(R.string.baidupan_device_offline);
        }else if(errNo == ERR_BAIDUPAN_LIMIT_DOWNLOAD){
            errMsg = context.getResources().getString(R.string.baidupan_limit_download);
        }else if(errNo == ERR_BAIDUPAN_LIMIT_BT_FILE){
            errMsg = context.getResources().getString(R.string.baidupan_limit_bt_file);
        }else if(errNo == ERR_BAIDUPAN_LIMIT_BATCH_FILE){
            errMsg = context.getResources().getString(R.string.baidupan_limit_batch_file);
        }else if(errNo == ERR_BAIDUPAN_REMOTE_DOWNLOAD_TASK){
            errMsg = context.getResources().getString(R.string.baidupan_remote_download_task);
        }else if(errNo == ERR_BAIDUPAN_PROBATION_FINISH){
            // 42612 is the last specific Baidu code. Anything past it that is not ERR_DEFAULT
            // falls through and returns errMsg unchanged.
            errMsg = context.getResources().getString(R.string.baidupan_probation_finish);
        }else if(errNo == ERR_DEFAULT){
            // For ERR_DEFAULT, errMsg is treated as a raw Baidu JSON body, and the real code and
            // text are pulled out of it.
            try {
                JSONObject jsonObject = new JSONObject(errMsg);
                // Without an "errno" key the JSON text itself is returned as the message, because
                // control drops to the final return.
                if (jsonObject.has("errno")) {
                    // getInt and getString throw JSONException if the value is missing or of the
                    // wrong type, and that lands in the catch below. So "errmsg" must also be
                    // present, or the raw JSON comes back.
                    int no = jsonObject.getInt("errno");
                    // Example: errMsg {"errno":42610,"errmsg":"x"} leads to getBaiduMsg(42610,
                    // "x"), which returns baidupan_capacity_full. If the inner errno is 5006
                    // again, the inner errmsg is parsed as JSON in turn.
                    return getBaiduMsg(no, jsonObject.getString("errmsg"));
                }
            } catch (JSONException e) {
                // Parse failures only print a stack trace. The method then returns the unparsed
                // errMsg, so the user sees the raw body.
                e.printStackTrace();
            }
        }
        // Any code with no branch, such as ERR_NETWORK or 401, is returned with the caller's
        // errMsg.
        return errMsg;
    }

    //==========设备接口===============
    public static String getDeviceMsg(int errNo, String errMsg){
        // Writes the same input to two loggers, FL and LogUtils at DEBUG level, so it appears in
        // both logs.
        FL.d(TAG, "Device, errNo=" + errNo + ";  errMsg=" + errMsg);
        // The LogUtils line uses a lowercase "device" prefix, unlike the FL line, which tells the
        // two apart when searching.
        LogUtils.p(LogLevel.DEBUG,TAG,"device, errNo=" + errNo + ";  errMsg=" + errMsg);
        if(errNo == ERR_ONE_REQUEST || errNo == ERR_DEFAULT){
            // Case-sensitive substring test, so errMsg must be non-null for -40000 and 5006. For
            // example, (-40000, "Rename failed: busy") gives tip_rename_file_failed, and (-40000,
            // "oops") gives tip_request_failed.
            if(errMsg.contains("Rename failed")){
                errMsg = context.getResources().getString(R.string.tip_rename_file_failed);
            }else{
                errMsg = context.getResources().getString(R.string.tip_request_failed);
            }
        }else if(errNo == ERR_ONE_NO_LOGIN){
            // On the device, -40001 means the session is gone, so the user is asked to log in
            // again. getServerMsg reads the same number as an identity error.
            errMsg = context.getResources().getString(R.string.tip_login_again);
        }else if(errNo == ERR_ONE_PARAM){
            errMsg = context.getResources().getString(R.string.tip_params_error);
        }else if(errNo == ERR_ONE_PERMISION){
            errMsg = context.getResources().getString(R.string.tip_login_admin);
        }else if(errNo == ERR_ONE_NO_FOUND){
            errMsg = context.getResources().getString(R.string.tip_file_not_found);
        }else if(errNo == ERR_ONE_EXISTED){
            // -40005 marks an existing file. Callers that create or copy files get tip_file_exists
            // instead of the raw device text.
            errMsg = context.getResources().getString(R.string.tip_file_exists);
         }else if(errNo == ERR_ONE_NO_SATA){
            // -40010 here reports that no SATA disk is initialised, while getServerMsg treats the
            // same number as needing a format.
            errMsg = context.getResources().getString(R.string.tip_no_sata);
        }else if(errNo == ERR_ONE_NO_USERNAME){
            errMsg = context.getResources().getString(R.string.tip_user_no_exist);
        }else if(errNo == ERR_ONE_PASSWORD){
            errMsg = context.getResources().getString(R.string.tip_password_error);
        }else if(errNo == ERR_ONE_FILELIST){
            // -42000 maps to the file-table error text.
            errMsg = context.getResources().getString(R.string.tip_file_table_error);
        }else if(errNo == ERR_ONE_ENCRYPT_PASSWORD){
            errMsg = context.getResources().getString(R.string.tip_decrypt_pass_error);
        }else if(errNo == ERR_ONE_USER_SPACE){
            // -41004 means insufficient user space on the device. In getServerMsg the same number
            // is a captcha error.
            errMsg = context.getResources().getString(R.string.tip_server_space_insufficient);
        }else if(errNo == ERR_ONE_DELETE_PERM){
            // -45001 is matched only in this mapper. getServerMsg has no branch for it and returns
            // the caller's text.
            errMsg = context.getResources().getString(R.string.tip_manage_perm_deny);
        }else if(errNo == ERR_NETWORK){
            errMsg = context.getResources().getString(R.string.network_not_available);
        }else if(errNo == ERR_PASSWOR_SAME){
            // The safebox codes -42014 to -42024 all map to their own safebox tips, except -42017,
            // which reuses the generic password text.
            errMsg = context.getResources().getString(R.string.box_new_same_to_old);
        }else if(errNo == ERR_PASSWOR_ERROR){
            // Shares tip_password_error with ERR_ONE_PASSWORD (-41002), so a wrong safebox
            // password and a wrong login password read the same.
            errMsg = context.getResources().getString(R.string.tip_password_error);
        }else if(errNo == ERR_SAFEBOX_ANSWER){
            errMsg = context.getResources().getString(R.string.tip_safebox_answer_error);
        }else if(errNo == ERR_SHARE_AGAIN){
            // -44004 is matched only here and tells the user the file cannot be shared again.
            errMsg = context.getResources().getString(R.string.tip_share_again_error);
        }else if(errNo == ERR_PASSWOR_LENGTH_ERROR){
            errMsg = context.getResources().getString(R.string.tip_safebox_length_error);
        }else if(errNo == ERR_SAFEBOX_CONFIG_ERROR){
            errMsg = context.getResources().getString(R.string.tip_safebox_config_error);
        }else if(errNo == ERR_SAFEBOX_SYS_ERROR){
            errMsg = context.getResources().getString(R.string.tip_safebox_sys_error);
        }else if(errNo == ERR_ONE_SQL_REBUILD){
            // -40011 maps to the "rebuilding" SQL message rather than a plain database failure.
            errMsg = context.getResources().getString(R.string.tip_sql_rebuildding);
        }else if(errNo == ERR_SATA_NOT_INIT){
            // -43007 through -43011 are each matched here. ERR_SATA_NOT_FOUND (-43004),
            // ERR_SATA_GROUP_INFO (-43012) and ERR_CHECK_DISK_NO_TEST (-43014) have no branch, so
            // they pass through with the device text.
            errMsg = context.getResources().getString(R.string.tip_sata_not_init);
        }else if(errNo == ERR_SATA_GET_INIT){
            errMsg = context.getResources().getString(R.string.tip_sata_init_get_failed);
        }else if(errNo == ERR_SATA_UPDATE){
            errMsg = context.getResources().getString(R.string.tip_sata_update_failed);
        }else if(errNo == ERR_SATA_FORMAT_SPACE){
            errMsg = context.getResources().getString(R.string.tip_sata_add_space_low);
        }else if(errNo == ERR_SATA_SQL){
            // -40013 and -40014 sit in the -40000 range despite their SATA prefix, and are matched
            // by value like any other code.
            errMsg = context.getResources().getString(R.string.tip_open_database_error);
        }else if(errNo == ERR_SATA_SQL_QUERY){
            errMsg = context.getResources().getString(R.string.tip_query_database_error);
        }else if(errNo == ERR_SAFEBOX_OTHER_USE){
            errMsg = context.getResources().getString(R.string.tip_safebox_other_use);
        }else if(errNo == ERR_TASK_NO_SPACE){
            // -41005 here always means the task ran out of space. In getServerMsg the same number
            // means an unregistered user.
            errMsg = context.getResources().getString(R.string.tip_task_no_space);
        }else if(errNo == ERR_TASK_FAT32){
            errMsg = context.getResources().getString(R.string.tip_task_fat32);
        }else if(errNo == ERR_TIMEOUT){
            // The HTTP-style 504 and 502 are mapped only in this method, and their text differs
            // from the server-side -40008 timeout.
            errMsg = context.getResources().getString(R.string.tip_request_timeout);
        }else if(errNo == ERR_DEVICE){
            errMsg = context.getResources().getString(R.string.tip_erro_device);
        }else if(errNo == ERR_OLD_DISK_CAN_MOUNT){
            // This code and ERR_NO_DISK_MOUNT, ERR_ADMIN_NO_SAME and ERR_DISK_TRANSFER return
            // literal Chinese text instead of a resource string, so their wording does not change
            // with the app's resource configuration.
            errMsg = "原硬盘可挂载，不允许执行换盘逻辑";
        }else if(errNo == ERR_NO_DISK_MOUNT){
            errMsg = "无硬盘可挂载";
        }else if(errNo == ERR_ADMIN_NO_SAME){
            errMsg = "管理员不一致";
        }else if(errNo == ERR_USER_MAX){
            // ERR_USER_MAX (-40043) reuses the Baidu "max bound users" resource, so it shows the
            // same text as Baidu code 42103.
            errMsg = context.getResources().getString(R.string.baidupan_bind_max_user);
        }else if(errNo == ERR_DISK_TRANSFER){
            errMsg = "迁移解绑原设备失败";
        }
        // Codes with no branch return the caller's errMsg unchanged, among them ERR_TASK_PID
        // through ERR_TASK_OFFSET_TWO, ERR_ONE_SATA_STANDBY, and the 401 that only getServerMsg
        // maps.
        return errMsg;
    }
}
