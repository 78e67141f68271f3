/*
 * Callback pair reporting an error code with message, or QR code content.
 */
package net.valnerel.cmapi.protocal;

public interface AuthClientListener {
    void onError(int errorCode, String error_msg);

    void showQrCode(String content);
}
