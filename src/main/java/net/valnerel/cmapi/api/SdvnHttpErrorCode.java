/*
 * Client-side error codes, 40001 to 40005, for failures in parsing, the scan code, the request
 * itself or decryption. Listeners receive them on the same onError path as server result codes and
 * HTTP status codes.
 */
package net.valnerel.cmapi.api;

public class SdvnHttpErrorCode {

    /**
     * JSON解析失败
     */
    public static final int CE_JSON_EXCEPTION = 40001;


    /**
     * 无效的uuid
     */
    public static final int CE_INVALID_UUID = 40002;

    /**
     * 过期的uuid
     */
    public static final int CE_EXPIRED_UUID = 40003;

    /**
     * 请求失败
     */
    public static final int CE_REQUEST_FAILURE = 40004;

    /**
     * 解密失败
     */
    public static final int CE_DECODE_FAIL = 40005;


}
