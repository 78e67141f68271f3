/*
 * Fetches a login token for the current CMAPI ticket through one shared instance, caching the
 * token alongside the ticket it was issued for. getLoginToken answers at once from the cache when
 * the ticket still matches. Otherwise it queues the callback and starts at most one
 * applylogontoken request at a time, and callers that arrive while that request runs join the same
 * queue. The response handler holds the same lock; it stores the token and calls the queued
 * callbacks, or reports one error to all of them through notifyError.
 */
package net.valnerel.cmapi.api;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.network.AgApiService;
import net.valnerel.cmapi.network.BaseApi;
import net.valnerel.cmapi.util.LogUtils;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetTokenApi extends BaseApi {
    /**
     * The ticket the cached token was issued for. It is assigned together with token, so it is set
     * whenever token is.
     */
    private String cachedTicket;
    private String token;
    /**
     * Callbacks waiting on the request in flight. The list is guarded by this object's lock and
     * may contain null.
     */
    private List<TokenCallback> pendingCallbacks = new ArrayList<>();
    /**
     * True while a request is in flight, so later callers queue instead of sending another
     * request.
     */
    private Boolean requesting = false;

    private void notifyError(int code, String msg) {
        LogUtils.e("LoginToken", "get LoginToken error");
        // Iterates a copy because a callback can re-enter getLoginToken on this thread (the lock
        // is reentrant) and add to the list; only the copied entries are then removed.
        List<TokenCallback> pendingCallbacksSnapshot = new ArrayList<>(pendingCallbacks);
        for (TokenCallback callback : pendingCallbacksSnapshot) {
            if (callback != null) {
                callback.onError(code, msg);
            }
        }
        pendingCallbacks.removeAll(pendingCallbacksSnapshot);
    }

    public static GetTokenApi getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holder class: the instance is created when getInstance is first called.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static GetTokenApi instance = new GetTokenApi();
    }

    /**
     * 清除缓存的Token
     */
    @SuppressWarnings("unused")
    public void clearToken() {
        token = null;
        LogUtils.i("LoginToken", "clearToken");
    }

    /**
     * @param callback 获取Token成功/失败回调
     */
    public synchronized void getLoginToken(@Nullable TokenCallback callback) {
        String ticket = CMAPI.getInstance().getBaseInfo().getTicket();
        if (TextUtils.isEmpty(ticket)) {
            if (callback != null) {
                // An empty ticket fails at once with code 101, and the callback is not queued.
                callback.onError(101, "Invalid ticket ");
            }
            return;
        }
        // A cached token is reused only for the ticket it was issued with; after a ticket change
        // the cache is bypassed.
        if (!TextUtils.isEmpty(token) && cachedTicket.equals(ticket)) {
            LogUtils.i("LoginToken", "There was LoginToken: " + token);
            if (callback != null) {
                callback.success(token);
            }
            return;
        }

        // Only the first caller sends the request; the callback is queued below in either case.
        if (!requesting) {
            requesting = true;
            AgApiService service = createRetrofit().create(AgApiService.class);
            Map<String, Object> params = new ConcurrentHashMap<>(1);
            params.put("ticket", ticket);
            service.postAction("applylogontoken", buildCommonParams(), params).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    synchronized (GetTokenApi.this) {
                        // requesting is cleared before any callback runs, so a callback or the
                        // re-request below can start a new fetch.
                        requesting = false;
                        notifyError(SdvnHttpErrorCode.CE_REQUEST_FAILURE, t.getMessage());
                    }
                }

                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    synchronized (GetTokenApi.this) {
                        requesting = false;
                        if (response.isSuccessful()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int result = jsonObject.getInt("result");
                                // optString yields an empty string when errmsg is absent.
                                String errmsg = jsonObject.optString("errmsg");
                                if (result == 0) {
                                    String currentTicket = CMAPI.getInstance().getBaseInfo().getTicket();
                                    if (!ticket.equals(currentTicket)) {
                                        // The ticket changed while this request was in flight.
                                        if (TextUtils.isEmpty(currentTicket)) {
                                            notifyError(101, "Invalid ticket ");
                                        } else {
                                            // With a new, non-empty ticket, a fresh request is
                                            // started for it and the queued callbacks stay queued
                                            // for that result. Passing null adds only a null
                                            // entry, which the loops skip.
                                            getLoginToken(null);
                                        }
                                        return;
                                    }
                                    token = jsonObject.getString("token");
                                    cachedTicket = ticket;
                                    List<TokenCallback> pendingCallbacksSnapshot = new ArrayList<>(pendingCallbacks);
                                    for (TokenCallback callback : pendingCallbacksSnapshot) {
                                        if (callback == null) continue;
                                        callback.success(token);
                                    }
                                    pendingCallbacks.removeAll(pendingCallbacksSnapshot);
                                } else {
                                    notifyError(result, errmsg);
                                }
                            } catch (Exception e) {
                                // Parse exceptions are reported to the pending callbacks.
                                e.printStackTrace();
                                notifyError(SdvnHttpErrorCode.CE_REQUEST_FAILURE, e.getMessage());
                            }
                        } else {
                            notifyError(response.code(), response.message());
                        }
                    }

                }
            });
        }
        // Reached both when a request was just started and when one is already running.
        pendingCallbacks.add(callback);
    }

    public void getLoginToken(TokenCallback callback, boolean isForceNew) {
        // Dropping the cached token forces a network request even when the ticket is unchanged.
        if (isForceNew) clearToken();
        getLoginToken(callback);
    }

    public String getToken() {
        // Returns an empty string rather than null when no token is cached.
        return token == null ? "" : token;
    }


    public interface TokenCallback {
        void success(String token);

        void onError(int code, String msg);
    }
}
