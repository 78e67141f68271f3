package net.valnerel.cmapi.protocal;

/**
 * Result of an asynchronous CMAPI request (login, network switch). Only failures are reported:
 * success arrives through {@link ConnectStatusListener} and the status events.
 */
public interface ResultListener {
    void onError(int code);
}
