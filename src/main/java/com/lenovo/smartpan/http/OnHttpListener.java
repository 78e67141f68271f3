package com.lenovo.smartpan.http;

/**
 * Result callback of {@link HttpRequest}. Both methods are called on the main thread.
 * onSuccess receives the raw response body (callers parse it themselves, mostly with
 * new JSONObject(result)). onFailure receives the cause, an error number and a message:
 * an HTTP status error gives the status code with "Http error: " + code (or the response body
 * when it is JSON), a transport error gives one of the HttpErrorNo codes.
 */
public interface OnHttpListener<T> {

    void onSuccess(T result);

    void onFailure(Throwable t, int errorNo, String strMsg);
}
