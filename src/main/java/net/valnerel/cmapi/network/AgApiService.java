/*
 * Retrofit endpoints for the gateway. Both POST a JSON body with the common query parameters:
 * postV1 to one path with the action inside the body, and postAction with the action as a path
 * segment.
 */
package net.valnerel.cmapi.network;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface AgApiService {
    @SuppressWarnings("unused")
    @POST("v1/agapi")
    Call<ResponseBody> postV1(@QueryMap HashMap<String, String> params, @Body Map<String, Object> jsonBody);

    @SuppressWarnings("SameParameterValue")
    @POST("v2/agapi/{action}")
    Call<ResponseBody> postAction(@Path("action") String action, @QueryMap HashMap<String, String> params, @Body Map<String, Object> jsonBody);


}
