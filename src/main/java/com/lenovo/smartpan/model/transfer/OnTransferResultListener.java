package com.lenovo.smartpan.model.transfer;

/**
 * Called once when a transfer thread has finished with element, whatever its end state.
 */
public interface OnTransferResultListener<T> {
    void onResult(T element);
}
