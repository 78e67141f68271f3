package com.lenovo.smartpan.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the Baidu pan (pan.baidu.com) requests.
 */
public class BaiduPanUtils {

    private BaiduPanUtils() {
    }

    /**
     * The "rand" check value every pan.baidu.com request carries next to its access_token,
     * device_id and time: lower-case hex SHA-256 of the UTF-8 text
     * accessToken + deviceId + time (a null part counts as ""), e.g.
     * sha256Encode("t", "d", "1700000000") = SHA-256("td1700000000").
     */
    public static String sha256Encode(String accessToken, String deviceId, String time) {
        String text = (accessToken == null ? "" : accessToken) + (deviceId == null ? "" : deviceId)
                + (time == null ? "" : time);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
                sb.append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
