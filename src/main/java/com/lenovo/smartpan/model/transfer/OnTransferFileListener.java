package com.lenovo.smartpan.model.transfer;

/**
 * Progress of one file transfer. url is the request URL of the transfer, element the transfer
 * itself (its state, length and speed are updated before each call).
 */
public interface OnTransferFileListener<T> {
    void onStart(String url, T element);

    void onTransmission(String url, T element);

    void onComplete(String url, T element);
}
