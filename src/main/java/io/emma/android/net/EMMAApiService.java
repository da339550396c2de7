package io.emma.android.net;

import io.emma.android.model.internal.EMMAOperation;
import io.emma.android.model.internal.EMMAOperationsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit service of the operations API. The path is relative to the base URL, which ends in "/".
 */
public interface EMMAApiService {

    @POST("operations")
    Call<EMMAOperationsResponse> sendOperation(@Body EMMAOperation operation);
}
