package net.valnerel.cmapi.global;

import androidx.annotation.Keep;

/**
 *
 * 网络访问模式, 对应SDVN网站上 私有设备/共享设备的访问策略.
 *
 */
@Keep
public enum AccessMode {
    /// 完全访问, 密码由网站的访问控制面板设置
    ALL,
    /// 只允许自己访问，禁止其他用户连接，可通过访问控制面板改变
    ONLY_SELF,
    /// 仅允许设备访问内网资源（不允许连接私有设备/共享设备）, 不可更改
    DISALLOW,
    /// 不影响(关联)其他用户的访问策略
    ONLY_ALLOWED
}
