package com.lenovo.smartpan.utils;

import java.security.SecureRandom;

/**
 * Nonce and signature of the signed cloud calls (OneServerLoginAPI: appid, nonce, sign;
 * OneServerAuthCodeAPI: random, sign).
 * <p>
 * Rule (what the cloud checks):
 * <ul>
 * <li>{@link #random()}: 32 lower-case hex characters from a SecureRandom (128 bits), new for every
 * request;</li>
 * <li>{@link #sign(String)}: lower-case hex MD5 of the UTF-8 text
 * "appid=" + APP_ID + "&amp;random=" + nonce + "&amp;key=" + APP_KEY,
 * e.g. sign("0123") = MD5("appid=YOUR_APP_ID&amp;random=0123&amp;key=YOUR_APP_KEY").</li>
 * </ul>
 * APP_ID is the "appid" the login request sends; APP_KEY is the secret shared with the cloud and is
 * never sent.
 */
public class VerifyUtils {
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_KEY = "YOUR_APP_KEY";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private VerifyUtils() {
    }

    /**
     * A fresh random nonce: 32 lower-case hex characters.
     */
    public static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * Signature of a nonce (see the rule above); a null nonce is signed as "".
     */
    public static String sign(String nonce) {
        String data = String.format("appid=%s&random=%s&key=%s", APP_ID, nonce == null ? "" : nonce, APP_KEY);
        return MD5Utils.MD5(data);
    }
}
