/*
 * Handle for a call that can be cancelled and queried for cancellation.
 */
package net.valnerel.cmapi.protocal;

public interface SdvnCall {

    boolean isCanceled();

    void cancel();
}
