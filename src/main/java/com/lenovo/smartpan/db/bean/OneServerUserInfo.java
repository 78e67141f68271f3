/*
 * Holds the cloud account in a form that both ORMLite and Gson fill by reflection through the
 * no-arg constructor. With Gson's default naming, JSON keys match field names, so uid, username,
 * nickname and avatar map directly and login_at needs its SerializedName. The token, lifetime and
 * remote-access fields have no key in those objects, so they stay null or 0 until setters fill
 * them. uid and username have getters only.
 */
package com.lenovo.smartpan.db.bean;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row class for table "oneserver_user_info": the cloud account. Also decoded by Gson from the
 * cloud's user objects (login data.user, device member user info), whose keys are uid, username,
 * nickname, avatar and login_at. Tokens, their lifetimes (ms) and the remote-access account are
 * set by the client.
 */
@DatabaseTable(tableName = "oneserver_user_info")
public class OneServerUserInfo {

    /**
     * Column names shared by the annotations and query code; changing one means it no longer
     * matches tables already stored.
     */
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_USERNAME = "username";
    public static final String COLUMNNAME_NICKNAME = "nickname";
    public static final String COLUMNNAME_AVATAR = "avatar";
    public static final String COLUMNNAME_LOGIN_AT = "login_at";
    public static final String COLUMNNAME_ACCESS_TOKEN = "access_token";
    public static final String COLUMNNAME_REFRESH_TOKEN = "refresh_token";
    public static final String COLUMNNAME_ACCESS_TOKEN_TIME = "access_token_time";
    public static final String COLUMNNAME_REFRESH_TOKEN_TIME = "refresh_token_time";
    public static final String COLUMNNAME_MNET_USERNAME = "mnet_username";
    public static final String COLUMNNAME_MNETMM = "mnetmm";

    /**
     * Integer here, unlike the Long ids of the other tables; it is filled on insert and reached
     * through getId and setId because of useGetSet.
     */
    @DatabaseField(generatedId = true, columnName = COLUMNNAME_ID, useGetSet = true)
    private Integer id;
    @DatabaseField(columnName = COLUMNNAME_UID)
    private String uid;
    @DatabaseField(columnName = COLUMNNAME_USERNAME)
    private String username;
    @DatabaseField(columnName = COLUMNNAME_NICKNAME)
    private String nickname;
    @DatabaseField(columnName = COLUMNNAME_AVATAR)
    private String avatar;
    /**
     * Login time in seconds.
     */
    @SerializedName("login_at")
    @DatabaseField(columnName = COLUMNNAME_LOGIN_AT)
    private long loginAt;
    /**
     * Neither token has SerializedName, so a Gson decode of the user object leaves both null, and
     * saving that object as-is stores null tokens.
     */
    @DatabaseField(columnName = COLUMNNAME_ACCESS_TOKEN)
    private String accessToken;
    @DatabaseField(columnName = COLUMNNAME_REFRESH_TOKEN)
    private String refreshToken;
    /**
     * These are primitive longs, so a row that was never given lifetimes holds 0 rather than null.
     */
    @DatabaseField(columnName = COLUMNNAME_ACCESS_TOKEN_TIME)
    private long accessTokenTime;
    @DatabaseField(columnName = COLUMNNAME_REFRESH_TOKEN_TIME)
    private long refreshTokenTime;
    /**
     * mnetUsername and mnetmm belong to the remote-access account; mnetmm is one of the fields
     * that toString leaves out.
     */
    @DatabaseField(columnName = COLUMNNAME_MNET_USERNAME)
    private String mnetUsername;
    @DatabaseField(columnName = COLUMNNAME_MNETMM)
    private String mnetmm;

    /**
     * ORMLite and Gson build objects through this no-arg constructor, so it must stay.
     */
    public OneServerUserInfo() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * uid and username have no setter, so code here cannot change them; Gson and ORMLite set the
     * fields directly.
     */
    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Seconds, unlike the millisecond token lifetimes; multiply by 1000 before comparing with
     * System.currentTimeMillis(), e.g. 1000 s becomes 1000000 ms.
     */
    public long getLoginAt() {
        return loginAt;
    }

    public void setLoginAt(long loginAt) {
        this.loginAt = loginAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getAccessTokenTime() {
        return accessTokenTime;
    }

    public void setAccessTokenTime(long accessTokenTime) {
        this.accessTokenTime = accessTokenTime;
    }

    public long getRefreshTokenTime() {
        return refreshTokenTime;
    }

    public void setRefreshTokenTime(long refreshTokenTime) {
        this.refreshTokenTime = refreshTokenTime;
    }

    public String getMnetUsername() {
        return mnetUsername;
    }

    public void setMnetUsername(String mnetUsername) {
        this.mnetUsername = mnetUsername;
    }

    public String getMnetmm() {
        return mnetmm;
    }

    public void setMnetmm(String mnetmm) {
        this.mnetmm = mnetmm;
    }

    /**
     * Besides the tokens and mnetmm, it also omits the two token lifetimes; any new secret field
     * added here would end up in logs.
     */
    @Override
    public String toString() {
        // Tokens and the remote-access password are left out of logs.
        return "OneServerUserInfo{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", username='" + username + '\'' +
                ", nickname='" + nickname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", loginAt=" + loginAt +
                ", mnetUsername='" + mnetUsername + '\'' +
                '}';
    }
}
