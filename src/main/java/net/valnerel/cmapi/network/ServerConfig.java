/*
 * Mutable static settings written by createRetrofit and read by buildCommonParams and by the TLS
 * hostname check.
 */
package net.valnerel.cmapi.network;

public class ServerConfig {
    public static String host = "gateway.example";

    public static String partnerId = "";
    public static String appId = "";
}
