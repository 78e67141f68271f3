package net.valnerel.cmapi.protocal;

/**
 * Adds the two login milestones to {@link ConnectStatusListener}. CMAPI checks for this type
 * before calling them.
 */
public interface ConnectStatusListenerPlus extends ConnectStatusListener {
    /**
     * The account was accepted by the server.
     */
    void onAuthenticated();

    /**
     * Login finished: base info, networks and devices have been refreshed.
     */
    void onConnected();
}
