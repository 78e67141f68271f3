/*
 * Receives the outcome of the two order requests; server marks server-reported errors.
 */
package com.lenovo.smartpan.model.oneos.api.app.order;

public interface OrderListener {

    void createOrderMaxUsersSuccess();

    void createOrderPaySuccess();

    void onFailure(String url, int errorCode, String response,boolean server);
}
