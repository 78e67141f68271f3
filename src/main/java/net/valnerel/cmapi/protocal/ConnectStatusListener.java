package net.valnerel.cmapi.protocal;

/**
 * Connection state of the remote-access core, registered with
 * CMAPI.addConnectionStatusListener. CMAPI calls it on the main thread.
 */
public interface ConnectStatusListener {
    /**
     * The core reports status 2: a login or reconnect is in progress.
     */
    void onConnecting();

    /**
     * The VPN tunnel has been created.
     */
    void onEstablished();

    /**
     * A disconnect has been asked for and is in progress.
     */
    void onDisconnecting();

    /**
     * The connection ended; reason is the core's disconnect reason (see Constants CE_*).
     */
    void onDisconnected(int reason);
}
