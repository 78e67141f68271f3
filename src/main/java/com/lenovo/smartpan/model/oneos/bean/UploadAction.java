/*
 * String keys for the three upload actions, UPLOAD, BACKUP and WECHAT, each a lowercase word.
 */
package com.lenovo.smartpan.model.oneos.bean;

public class UploadAction {
    public static final String UPLOAD = "upload";

    // 后台备份
    public static final String BACKUP = "backup";

    // 微信文件备份
    public static final String WECHAT = "wechat";
}
