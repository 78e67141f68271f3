package com.lenovo.smartpan.model.transfer;

/**
 * State of one upload or download in a transfer queue.
 */
public enum TransferState {
    /** Queued, waiting for a free transfer slot. */
    WAIT,
    /** Transferring. */
    START,
    /** Paused by the user. */
    PAUSE,
    /** Stopped by an error; see TransferElement.getException(). */
    FAILED,
    /** Done. */
    COMPLETE,
    /** Checking the target before transferring (size/existence check). */
    CHECKING
}
