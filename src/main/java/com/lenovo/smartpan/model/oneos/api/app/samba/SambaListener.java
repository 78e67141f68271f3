/*
 * Receives the nmbd stat, 1 or 0, or a failure flagged by origin.
 */
package com.lenovo.smartpan.model.oneos.api.app.samba;

public interface SambaListener {

    void getNmbdSuccess(int stat);

    void onFailure(String url, int errorCode, String response,boolean server);
}
