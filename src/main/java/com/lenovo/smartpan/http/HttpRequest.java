package com.lenovo.smartpan.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lenovo.smartpan.constant.HttpErrorNo;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP client of the device and cloud APIs, on the shared OkHttpClient.
 * <p>
 * Asynchronous calls hand the raw response body to {@link OnHttpListener#onSuccess} on the main
 * thread. Failures reach {@link OnHttpListener#onFailure} on the main thread too:
 * <ul>
 * <li>a status outside 2xx gives errorNo = the status code and strMsg = "Http error: " + code,
 * or the response body itself when it is JSON (e.g. a Baidu {"errno":-6,...} with status 400);</li>
 * <li>a transport error gives a HttpErrorNo code: 504 timeout, 5001 connection refused,
 * 5004 unknown host, 5003 network unreachable, 5002 other I/O error, 5005 bad url,
 * 5006 anything else.</li>
 * </ul>
 * A null listener is allowed (fire and forget).
 */
public class HttpRequest<T> {
    private static final String TAG = "HttpRequest";
    private static final MediaType MEDIA_JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType MEDIA_STREAM = MediaType.parse("application/octet-stream");
    private static final String HTTP_ERROR = "Http error: ";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final OkHttpClient client;

    public HttpRequest() {
        client = OkhttpUtil.getInstance().getOkHttpClient();
    }

    public void get(String url, OnHttpListener<T> listener) {
        get(url, null, listener);
    }

    /**
     * GET with the map appended to the query string (null values are left out).
     */
    public void get(String url, Map<String, String> params, OnHttpListener<T> listener) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            failBadUrl(url, listener);
            return;
        }
        if (params != null && !params.isEmpty()) {
            HttpUrl.Builder builder = httpUrl.newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    builder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            httpUrl = builder.build();
        }
        enqueue(new Request.Builder().url(httpUrl).get().build(), listener);
    }

    /**
     * POST of the map as a form (application/x-www-form-urlencoded; null values are left out).
     */
    public void post(String url, Map<String, String> params, OnHttpListener<T> listener) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            failBadUrl(url, listener);
            return;
        }
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        enqueue(new Request.Builder().url(httpUrl).post(form.build()).build(), listener);
    }

    /**
     * POST of the map as one JSON object. Values may be strings, numbers, booleans, lists, arrays,
     * maps, org.json values or beans (written by Gson).
     */
    public void postObject(String url, Map<String, Object> params, OnHttpListener<T> listener) {
        String json = params == null ? "{}" : RequestBody.toJsonValue(params).toString();
        postString(url, json, listener);
    }

    /**
     * POST of {"method","session","params"} to a device API.
     */
    public void postJson(String url, RequestBody body, OnHttpListener<T> listener) {
        String json = body == null ? "{}" : body.toJson();
        postString(url, json, listener);
    }

    /**
     * POST of an aria2 JSON-RPC request. The request may be a JSON text, an org.json value, a map,
     * a list or a bean.
     *
     * @throws JSONException if the request is a text that is not JSON
     * @throws IOException   if there is no request to send
     */
    public void postJsonAria(String url, Object request, OnHttpListener<T> listener) throws JSONException, IOException {
        if (request == null) {
            throw new IOException("No aria2 request to send");
        }
        String json;
        if (request instanceof CharSequence) {
            json = request.toString();
            // Reject text that is not JSON before anything is sent.
            new JSONTokener(json).nextValue();
        } else {
            json = RequestBody.toJsonValue(request).toString();
        }
        postString(url, json, listener);
    }

    /**
     * Blocking POST of a device API body; call it off the main thread. Returns the response body,
     * or "" when there is no answer (transport error, bad url), so callers that parse it end in
     * their JSONException path.
     */
    public String postSync(String url, RequestBody body) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            Log.e(TAG, "postSync: bad url");
            return "";
        }
        String json = body == null ? "{}" : body.toJson();
        Request request = new Request.Builder().url(httpUrl)
                .post(okhttp3.RequestBody.create(MEDIA_JSON, json)).build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            String result = responseBody == null ? "" : responseBody.string();
            if (!response.isSuccessful()) {
                Log.e(TAG, "postSync: " + HTTP_ERROR + response.code());
            }
            return result;
        } catch (IOException e) {
            Log.e(TAG, "postSync failed: " + e);
            return "";
        }
    }

    /**
     * Multipart POST: File values are sent as file parts (named by their key, with the file
     * name), every other non-null value as a text field. Text fields go first.
     */
    public void uploadFile(String url, Map<String, Object> params, OnHttpListener<T> listener) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            failBadUrl(url, listener);
            return;
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        List<Map.Entry<String, Object>> files = new ArrayList<>();
        boolean hasField = false;
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                if (entry.getKey() == null || value == null) {
                    continue;
                }
                if (value instanceof File) {
                    files.add(entry);
                } else {
                    builder.addFormDataPart(entry.getKey(), String.valueOf(value));
                    hasField = true;
                }
            }
        }
        for (Map.Entry<String, Object> entry : files) {
            File file = (File) entry.getValue();
            if (!file.exists()) {
                deliverFailure(listener, new IOException("File not found: " + file.getName()),
                        HttpErrorNo.ILLEGAL_ARGUMENT, "File not found: " + file.getName());
                return;
            }
            builder.addFormDataPart(entry.getKey(), file.getName(), okhttp3.RequestBody.create(MEDIA_STREAM, file));
        }
        if (files.isEmpty() && !hasField) {
            // A multipart body needs at least one part.
            deliverFailure(listener, new IllegalArgumentException("Nothing to upload"),
                    HttpErrorNo.ILLEGAL_ARGUMENT, "Nothing to upload");
            return;
        }
        enqueue(new Request.Builder().url(httpUrl).post(builder.build()).build(), listener);
    }

    private void postString(String url, String json, OnHttpListener<T> listener) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            failBadUrl(url, listener);
            return;
        }
        Request request = new Request.Builder().url(httpUrl)
                .post(okhttp3.RequestBody.create(MEDIA_JSON, json)).build();
        enqueue(request, listener);
    }

    private void enqueue(Request request, final OnHttpListener<T> listener) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Request failed: " + e);
                deliverFailure(listener, e, getErrorNo(e), getMessage(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    ResponseBody responseBody = response.body();
                    body = responseBody == null ? "" : responseBody.string();
                } catch (IOException e) {
                    Log.e(TAG, "Reading response failed: " + e);
                    deliverFailure(listener, e, getErrorNo(e), getMessage(e));
                    return;
                } finally {
                    response.close();
                }
                int code = response.code();
                if (response.isSuccessful()) {
                    deliverSuccess(listener, body);
                } else {
                    Log.e(TAG, HTTP_ERROR + code);
                    String msg = isJson(body) ? body : HTTP_ERROR + code;
                    deliverFailure(listener, new IOException(HTTP_ERROR + code), code, msg);
                }
            }
        });
    }

    private void failBadUrl(String url, OnHttpListener<T> listener) {
        String msg = "Invalid url: " + url;
        deliverFailure(listener, new IllegalArgumentException(msg), HttpErrorNo.ILLEGAL_ARGUMENT, msg);
    }

    @SuppressWarnings("unchecked")
    private void deliverSuccess(final OnHttpListener<T> listener, final String body) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess((T) body);
            }
        });
    }

    private void deliverFailure(final OnHttpListener<T> listener, final Throwable t, final int errorNo, final String msg) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(t, errorNo, msg);
            }
        });
    }

    private static boolean isJson(String body) {
        if (body == null) {
            return false;
        }
        String text = body.trim();
        return text.startsWith("{") || text.startsWith("[");
    }

    private static int getErrorNo(IOException e) {
        if (e instanceof SocketTimeoutException) {
            return HttpErrorNo.ERR_TIMEOUT;
        }
        if (e instanceof UnknownHostException) {
            return HttpErrorNo.ERR_UNABLE_HOST;
        }
        if (e instanceof ConnectException) {
            return HttpErrorNo.ERR_CONNECT_REFUSED;
        }
        if (e instanceof NoRouteToHostException) {
            return HttpErrorNo.ERR_NETWORK;
        }
        if (e instanceof InterruptedIOException) {
            // OkHttp's call timeout and cancelled calls.
            return "timeout".equals(e.getMessage()) ? HttpErrorNo.ERR_TIMEOUT : HttpErrorNo.ERR_DEFAULT;
        }
        return HttpErrorNo.ERR_FORMAT_FAILURE;
    }

    private static String getMessage(Throwable t) {
        String msg = t.getMessage();
        return msg == null ? t.getClass().getSimpleName() : msg;
    }
}
