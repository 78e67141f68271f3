/*
 * Holds SDK settings as typed fields plus an open key-to-object map, and persists the whole object
 * as JSON with Gson. The JSON goes under key "Config" in the private "sdvn" SharedPreferences
 * file. commit writes the current state and the static load reads it back. Most setters only
 * change fields and return this for chaining. setLogLevel and setLogCallback also push their value
 * straight to the CMAPI singleton.
 */
package net.valnerel.cmapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.valnerel.cmapi.protocal.LogCallback;

public final class Config {
    /**
     * Name of the SharedPreferences file that load and commit share.
     */
    public final static String SP_CONFIG_NAME = "sdvn";

    /**
     * Keys for the values map; CONFIG_AS_HOST is the one setBaseHost writes.
     */
    public final static String CONFIG_DEV_CLASS = "config_dev_class";
    public final static String NOTIFICATION_BUILDER = "notification_builder";
    public final static String CONFIG_LS_ALLOW_APPS_USE_VPN = "config_ls_allow_apps_use_vpn";
    public final static String CONFIG_LS_DISALLOW_APPS_USE_VPN = "config_ls_disallow_apps_use_vpn";
    public final static String CONFIG_B_INET_AUTO_BLOCK = "config_b_inet_auto_block";
    public final static String CONFIG_APP_ID = "config_app_id";
    public final static String CONFIG_PARTNER_ID = "config_partner_id";
    public final static String CONFIG_AS_HOST = "config_as_host";

    private boolean useGatewayAsSn;
    private boolean onRevokeToDisconnect;
    private boolean useSubnets;
    private boolean backgroundReconnect;
    private boolean addDNS;
    private int logLevel;
    private boolean awake;
    private boolean netBlock;
    private long connectServiceTimeout;
    private boolean keepVnet;
    /**
     * Serialized along with the fields. After load, its entries are whatever Gson builds for
     * Object values, so an Integer that was put reads back as a Double.
     */
    private Map<String, Object> values;
    private boolean notifyDlt;

    /**
     * Passing false leaves every field at its Java default. For example, connectServiceTimeout is
     * then 0 instead of 15000, and addDNS and keepVnet are false. values is created either way.
     */
    public Config(boolean useDefaultSettings) {
        if (useDefaultSettings) {
            useGatewayAsSn = false;
            onRevokeToDisconnect = false;
            useSubnets = false;
            backgroundReconnect = false;
            addDNS = true;
            logLevel = 0;
            awake = false;
            connectServiceTimeout = 15000;
            keepVnet = true;
            notifyDlt = false;
        }
        this.values = new HashMap<>();

    }

    /**
     * Returns null when nothing is stored or the JSON fails to parse, so callers need their own
     * fallback.
     */
    public static Config load(@NonNull Context context) {
        Config config = null;
        String configString = context.getSharedPreferences(SP_CONFIG_NAME, Context.MODE_PRIVATE)
                .getString("Config", "");
        if (!TextUtils.isEmpty(configString)) {
            try {
                Gson gson = new Gson();
                config = gson.fromJson(configString, Config.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    /**
     * Writes the whole object, values map included, over any earlier saved copy.
     */
    public void commit(@NonNull Context context) {
        Gson gson = new Gson();
        String configString = gson.toJson(this, Config.class);

        SharedPreferences.Editor editor = context.getSharedPreferences(SP_CONFIG_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("Config", configString);
        editor.apply();
        editor.commit();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(@NonNull String key) {
        return (T) values.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(@NonNull String key, T def) {
        T t = (T)values.get(key);
        if (t == null){
            return def;
        }
        return t;
    }

    public long getConnectServiceTimeout() {
        return connectServiceTimeout;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public boolean isAddDNS() {
        return addDNS;
    }

    public boolean isAwake() {
        return awake;
    }

    public boolean isBackgroundReconnect() {
        return backgroundReconnect;
    }

    public boolean isKeepVnet() {
        return keepVnet;
    }

    public boolean isNetBlock() {
        return netBlock;
    }

    public boolean isNotifyDlt() {
        return notifyDlt;
    }

    public boolean isOnRevokeToDisconnect() {
        return onRevokeToDisconnect;
    }

    public boolean isUseGatewayAsSn() {
        return useGatewayAsSn;
    }

    public boolean isUseSubnets() {
        return useSubnets;
    }

    public void put(@NonNull String key, @NonNull Object value) {
        values.put(key, value);
    }

    public Config setAddDNS(boolean add) {
        addDNS = add;
        return this;
    }

    public Config setAwake(boolean a) {
        awake = a;
        return this;
    }

    public Config setBackgroundReconnect(boolean bgReconnect) {
        backgroundReconnect = bgReconnect;
        return this;
    }

    /**
     * Rejects both null and "" with a NullPointerException, and otherwise stores the host under
     * CONFIG_AS_HOST.
     */
    public Config setBaseHost(@NonNull String host) {
        if (TextUtils.isEmpty(host)) {
            throw new NullPointerException("host was INVALID");
        }
        put(CONFIG_AS_HOST, host);
        return this;
    }

    public Config setConnectServiceTimeout(long connectServiceTimeout) {
        this.connectServiceTimeout = connectServiceTimeout;
        return this;
    }

    public Config setKeepVnet(boolean keep) {
        keepVnet = keep;
        return this;
    }

    public Config setLogCallback(LogCallback callback) {
        CMAPI.getInstance().setLogCallback(callback);
        return this;
    }

    /**
     * Accepts only 0 through 7. CMAPI is told only when the level actually changes, so setting 0
     * on a default Config sends nothing.
     */
    public Config setLogLevel(int level) {
        if (level < 0 || level > 7) {
            throw new IllegalArgumentException("loglevel must in 0~7");
        }
        if (level != logLevel) {
            logLevel = level;
            CMAPI.getInstance().setLogLevel(logLevel);
        }
        return this;
    }

    /**
     * Unlike the other setters, this returns void and cannot be chained.
     */
    public void setNetBlock(boolean block) {
        netBlock = block;
    }

    public Config setNotifyDlt(boolean notify) {
        notifyDlt = notify;
        return this;
    }

    public Config setOnRevokeToDisconnect(boolean disconnect) {
        onRevokeToDisconnect = disconnect;
        return this;
    }

    public Config setUseGatewayAsSn(boolean use) {
        useGatewayAsSn = use;
        return this;
    }

    public Config setUseSubnets(boolean use) {
        useSubnets = use;
        return this;
    }
}
