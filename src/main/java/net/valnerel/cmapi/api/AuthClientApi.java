/*
 * Runs a QR-code sign-in. requestAuthCode asks the server for a code, shows it through the
 * listener, then polls on a Handler until the code is scanned, and finally decrypts the returned
 * account and logs in through CMAPI. The uuid and key from the first response, the shared
 * retryCount and the canceled flag are fields that the first callback, the poll callback and the
 * returned SdvnCall all read and write. requestAuthCode must run first, because polling needs
 * uuid, key and pollRunnable. Errors end polling and are reported through listener.onError.
 */
package net.valnerel.cmapi.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.network.AgApiService;
import net.valnerel.cmapi.network.BaseApi;
import net.valnerel.cmapi.protocal.AuthClientListener;
import net.valnerel.cmapi.protocal.ResultListener;
import net.valnerel.cmapi.protocal.SdvnCall;
import net.valnerel.cmapi.util.CommonUtils;
import net.valnerel.cmapi.util.CryptAES;
import net.valnerel.cmapi.util.LogUtils;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthClientApi extends BaseApi {
    private AuthClientListener listener;
    private String uuid;
    private String key;
    private Handler handler;
    private Runnable pollRunnable;
    /**
     * Set by SdvnCall.cancel and cleared by each requestAuthCode; pollRunnable checks it, so a
     * poll that is already queued sends no request.
     */
    private boolean canceled;
    /**
     * Shared by network-failure retries and result-110 retries, and reset only in requestAuthCode.
     * The values 0, 1 and 2 allow a retry, so after three retries the next failure is reported.
     */
    private int retryCount;
    private Call<ResponseBody> pollCall;
    private Callback<ResponseBody> pollCallback = new Callback<ResponseBody>() {
        @Override
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            // 重试等机制
            if (retryCount < 3) {
                // A transport failure retries after one second. For example, retryCount goes 0 to
                // 1 to 2 to 3 over three reposts, and the next failure, seeing 3, reports
                // CE_REQUEST_FAILURE instead.
                handler.postDelayed(pollRunnable, 1000);
            } else {
                listener.onError(SdvnHttpErrorCode.CE_REQUEST_FAILURE, t.getMessage());
            }
            retryCount++;
        }

        @Override
        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
            if (response.isSuccessful()) {
                try {
                    // Every response is parsed as JSON with result and errmsg; getString throws
                    // when errmsg is absent, which ends in the JSONException branch.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int result = jsonObject.getInt("result");
                    String errmsg = jsonObject.getString("errmsg");
                    if (result == 0) {
                        String account_encrypted = jsonObject.getString("account");

                        // The key from the first response is hex. The AES call gets the key bytes
                        // followed by their MD5 digest, then the key bytes, then the hex-decoded
                        // ciphertext.
                        byte[] k = CommonUtils.hexToBytes(key);

                        byte[] m = CommonUtils.getMD5(k);

                        byte[] decode_path = CryptAES.decode(CommonUtils.concat(k, m), k, CommonUtils.hexToBytes(account_encrypted));
                        if (decode_path != null) {
                            // The decrypted bytes are trimmed before parsing and then read as a
                            // JSON object holding uid and password.
                            String path = new String(decode_path).trim();
                            JSONObject accountJson = new JSONObject(path);
                            String password = accountJson.getString("password");
                            String username = accountJson.getString("uid");

                            // Polling stops here. The last argument passes true to login, and only
                            // a non-zero result code is forwarded to the listener.
                            CMAPI.getInstance().login(username, password, true, new ResultListener() {
                                @Override
                                public void onError(int code) {
                                    if (code != 0) {
                                        listener.onError(code, "query @Constants CE_ code");
                                    }
                                }
                            });


                        } else {
                            listener.onError(SdvnHttpErrorCode.CE_DECODE_FAIL, "decode fail");
                        }
                    } else if (result == 110) {
                        // uuid无效，无法获取授权
                        if (retryCount < 3) {
                            // Result 110 retries every two seconds under the same three-retry
                            // limit as transport failures, then reports CE_INVALID_UUID.
                            handler.postDelayed(pollRunnable, 2000);
                        } else {
                            listener.onError(SdvnHttpErrorCode.CE_INVALID_UUID, errmsg);
                        }
                        // retryCount grows only here and in onFailure. The not-scanned branch
                        // below reposts without counting, so waiting for a scan has no limit other
                        // than expiry or cancel.
                        retryCount++;
                    } else if (result == 118) {
                        // uuid过期
                        listener.onError(SdvnHttpErrorCode.CE_EXPIRED_UUID, errmsg);
                    } else if (result == 111) {
                        // uuid没有被扫码，继续轮询
                        handler.postDelayed(pollRunnable, 2000);
                    } else {
                        // Any other result code is passed to the listener unchanged, and polling
                        // stops.
                        listener.onError(result, errmsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(SdvnHttpErrorCode.CE_JSON_EXCEPTION, e.getMessage());
                } catch (IOException e) {
                    // An IOException while reading the body ends polling and is reported.
                    e.printStackTrace();
                    listener.onError(SdvnHttpErrorCode.CE_REQUEST_FAILURE, e.getMessage());
                }
            } else {
                // A non-2xx HTTP status is reported with its status code and message, and polling
                // ends.
                listener.onError(response.code(), response.message());
            }
        }
    };
    private Call<ResponseBody> requestCall;
    /**
     * The same handle is returned by every requestAuthCode call; cancel stops queued polls, then
     * aborts whichever request is in flight.
     */
    private SdvnCall callHandle = new SdvnCall() {
        @Override
        public void cancel() {
            if (handler != null) {
                // Removing every callback and message drops any scheduled pollRunnable, so no
                // further poll starts.
                handler.removeCallbacksAndMessages(null);
                canceled = true;
            }
            if (pollCall != null && !pollCall.isCanceled()) {
                pollCall.cancel();
            }
            if (requestCall != null && !requestCall.isCanceled()) {
                requestCall.cancel();
            }
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }
    };

    /**
     * AuthClientApi
     *
     * @param context  context
     * @param dstClass 未使用
     * @param listener 扫码授权相关操作回调
     */
    @Deprecated
    public AuthClientApi(Context context, @SuppressWarnings("unused") int dstClass, @NonNull AuthClientListener listener) {
        // The context and dstClass arguments are ignored.
        this(listener);
    }


    /**
     * AuthClientApi
     *
     * @param listener 扫码授权相关操作回调
     */
    public AuthClientApi(@NonNull AuthClientListener listener) {
        super();
        this.listener = listener;
        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one; every poll is posted there.
        handler = new Handler();
    }

    /**
     * Sends one askifscan request for the stored uuid. Its result lands in pollCallback, which
     * decides whether to post pollRunnable again.
     */
    private void pollScanStatus() {
        // 第二步
        AgApiService service = createRetrofit().create(AgApiService.class);
        Map<String, Object> params = new ConcurrentHashMap<>(1);
        params.put("action", "askifscan");
        params.put("uuid", uuid);
        pollCall = service.postV1(buildCommonParams(), params);
        pollCall.enqueue(pollCallback);
    }

    /**
     * 第一步，请求二维码扫码二维码
     */
    public SdvnCall requestAuthCode() {
        // Clearing canceled lets the handle be reused after an earlier cancel.
        canceled = false;
        AgApiService service = createRetrofit().create(AgApiService.class);
        Map<String, Object> params = new ConcurrentHashMap<>(1);
        params.put("action", "requestqrcode");
        requestCall = service.postV1(buildCommonParams(), params);
        // retryCount is reset for the new code before the request is sent.
        retryCount = 0;
        requestCall.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                LogUtils.e(t);
                // A failure of this first request is not retried.
                listener.onError(SdvnHttpErrorCode.CE_REQUEST_FAILURE, t.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        int result = jsonObject.getInt("result");
                        String errmsg = jsonObject.getString("errmsg");
                        if (result == 0) {
                            // uuid and key are kept for the poll request and for decrypting the
                            // account.
                            uuid = jsonObject.getString("uuid");
                            key = jsonObject.getString("key");

                            @SuppressLint("DefaultLocale")
                            String qrCode = String.format("ver=1_ot=4_act=qrcode_uuid=%s", uuid);
                            listener.showQrCode(qrCode);
                            // pollRunnable is rebuilt for each new code, and it skips the poll
                            // once canceled is set.
                            pollRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (!canceled)
                                        pollScanStatus();
                                }
                            };
                            // The first poll starts two seconds after the code is shown.
                            handler.postDelayed(pollRunnable, 2000);
                        } else {
                            listener.onError(result, errmsg);
                        }
                    } catch (Exception e) {
                        // Any exception here, including one while reading the body, is reported as
                        // CE_JSON_EXCEPTION.
                        e.printStackTrace();
                        listener.onError(SdvnHttpErrorCode.CE_JSON_EXCEPTION, e.getMessage());
                    }
                } else {
                    listener.onError(response.code(), response.message());
                }
            }
        });
        return callHandle;
    }

}
