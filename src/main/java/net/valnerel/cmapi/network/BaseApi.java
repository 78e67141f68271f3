/*
 * Base for the API classes. It holds one OkHttpClient, built when the class loads, with a JSON
 * Content-Type interceptor, timeouts and the TLS setup from SslHelper, plus per-request helpers.
 * createRetrofit refreshes the static ServerConfig from CMAPI before building a client for https
 * on port 8445. buildCommonParams reads those values, so it must be called after createRetrofit,
 * as the subclasses do.
 */
package net.valnerel.cmapi.network;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.util.LogUtils;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaseApi {
    /**
     * Shared by every subclass and every Retrofit instance.
     */
    protected static OkHttpClient httpClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(@NonNull Chain chain) throws IOException {
                        Request request = chain.request();
                        // Overwrites any Content-Type on every request.
                        request = request.newBuilder()
                                .header("Content-Type", "application/json; charset=UTF-8")
                                .build();
                        return chain.proceed(request);
                    }
                })
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);

        // Called while this class initializes, so SslHelper is initialized first and its default
        // trustManager is already set.
        SslHelper.SslConfig sslConfig = SslHelper.createSslConfig();

        // Trust comes from SslHelper, and hostname verification accepts only the request host.
        builder.sslSocketFactory(sslConfig.socketFactory, sslConfig.trustManager);
        builder.hostnameVerifier(SslHelper.hostnameVerifier);
        httpClient = builder.build();
    }


    protected Retrofit createRetrofit() {
        // The casts throw if the config values are not strings.
        ServerConfig.appId = (String) CMAPI.getInstance().getConfig().get("config_app_id");
        ServerConfig.partnerId = (String) CMAPI.getInstance().getConfig().get("config_partner_id");
        String asHost = CMAPI.getInstance().getBaseInfo().getASHost();
        // An empty AS host leaves the previous host in place, either the default or the last AS
        // host.
        if (!TextUtils.isEmpty(asHost))
            ServerConfig.host = asHost;
        Retrofit.Builder builder = new Retrofit.Builder();
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(ServerConfig.host)
                .port(8445)
                .build();
        LogUtils.d("SdvnBaseApi", url.toString());
        builder.baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create());

        if (httpClient != null) {
            builder.client(httpClient);
        }
        return builder.build();

    }

    @NonNull
    protected HashMap<String, String> buildCommonParams() {
        HashMap<String, String> params = new HashMap<>();
        // Thrown when CMAPI has not supplied both ids.
        if (ServerConfig.partnerId.isEmpty() || ServerConfig.appId.isEmpty()) {
            throw new IllegalStateException("Request this api Must be CMAPI init");
        }
        params.put("partid", ServerConfig.partnerId);
        params.put("appid", ServerConfig.appId);
        // Six random decimal digits are sent with each request.
        params.put("random", genRandomNum());
        return params;
    }

    @SuppressWarnings("all")
    public String genRandomNum() {
        int maxNum = 10;
        int i;
        int count = 0;
        char[] str = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        StringBuilder pwd = new StringBuilder();
        Random r = new Random();
        int len = 6;
        while (count < len) {
            // nextInt(10) already returns 0 to 9, so the check always passes and the loop runs
            // exactly six times; leading zeros are kept, as in "042917".
            i = Math.abs(r.nextInt(maxNum));

            if (i >= 0 && i < str.length) {
                pwd.append(str[i]);
                count++;
            }

        }
        return pwd.toString();
    }
}
