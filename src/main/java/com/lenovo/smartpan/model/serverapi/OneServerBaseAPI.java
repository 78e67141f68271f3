/*
 * Base for the server requests: each instance creates its own HttpRequest, which subclasses use
 * through httpUtils.
 */
package com.lenovo.smartpan.model.serverapi;

import com.lenovo.smartpan.http.HttpRequest;

public class OneServerBaseAPI {
    private static final String TAG = "OneServerBaseAPI";
    protected HttpRequest httpUtils = null;
    protected String url = null;
    protected OneServerBaseAPI() {
        httpUtils = new HttpRequest();
    }
}
