/*
 * Builds the Retrofit service used to send operations to the backend and exposes a single
 * asynchronous send. The constructor assembles several parts: an OkHttp client with a body-level
 * logging interceptor, a network interceptor that adds the apiUser and apiKey headers, a Gson
 * converter with a dedicated in-app response adapter and a fixed date format, and a callback
 * executor that posts results to the main looper. sendOperation enqueues the call and maps each
 * outcome to the callback's sent or failed method.
 */
package io.emma.android.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.GsonBuilder;

import io.emma.android.interfaces.EMMAOperationStatusInterface;
import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMAOperation;
import io.emma.android.model.internal.EMMAOperationsResponse;
import io.emma.android.utils.EMMALog;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EMMAApiClient {

    private final EMMAApiService service;

    public EMMAApiClient(final Context context, final String baseURL, final String apiUser, final String apiKey) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                // The interceptor always logs at body level, but lines reach the log only when the
                // log level equals 2; at any other level they are dropped.
                if (message != null && EMMALog.getLevel() == 2) {
                    EMMALog.d(message);
                }
            }
        });
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // On API 19 and below TLS 1.2 is not enabled by default, so ProviderInstaller updates the
        // security provider through Google Play services. A failure in either step is only logged,
        // and construction goes on.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                SSLContext.getInstance("TLSv1.2");
            } catch (NoSuchAlgorithmException exception) {
                EMMALog.e(exception.getMessage());
            }
            try {
                ProviderInstaller.installIfNeeded(context.getApplicationContext());
            } catch (GooglePlayServicesRepairableException exception) {
                EMMALog.e(exception.getMessage());
            } catch (GooglePlayServicesNotAvailableException exception) {
                EMMALog.e(exception.getMessage());
            }
        }

        // Read and connect timeouts are both 30 seconds. The logging interceptor is an application
        // interceptor, so it sees each request before the network interceptor adds the credential
        // headers.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();

                        // header() replaces any existing value for that name, so each request
                        // carries exactly one apiUser and one apiKey header. The method and body
                        // are copied unchanged.
                        Request.Builder newBuilder = request.newBuilder()
                                .header("apiUser", apiUser)
                                .header("apiKey", apiKey)
                                .method(request.method(), request.body());

                        return chain.proceed(newBuilder.build());
                    }
                });

        service = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .registerTypeAdapter(EMMAInAppResponse.class, new InAppResponseAdapter())
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create()))
                .baseUrl(baseURL)
                .client(clientBuilder.build())
                .callbackExecutor(new Executor() {
                    // The handler is created once per client and is bound to the main looper
                    // whatever thread constructs the client.
                    private final Handler mainHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(EMMAApiService.class);
    }

    /**
     * Sends asynchronously; the callback is reported on the main thread, where the in-app views
     * are built.
     */
    public synchronized void sendOperation(final EMMAOperation operation, final EMMAOperationStatusInterface callback) {
        // enqueue returns at once, so the synchronized modifier only serializes the enqueueing,
        // not the network calls or the callbacks.
        service.sendOperation(operation)
                .enqueue(new Callback<EMMAOperationsResponse>() {
                    @Override
                    public void onResponse(Call<EMMAOperationsResponse> call,
                                           retrofit2.Response<EMMAOperationsResponse> response) {
                        // A non-2xx HTTP status, for which Retrofit gives a null body, or a server
                        // error status in the body is treated as a failed operation
                        if (!response.isSuccessful() || (response.body() != null && response.body().status >= 500)) {
                            callback.onObjectsFailed(operation, null);
                            return;
                        }
                        // A 2xx response with a null body, or with a body status below 500, counts
                        // as sent; with a null body the callback receives null.
                        callback.onObjectsSent(operation, response.body());
                    }

                    @Override
                    public void onFailure(Call<EMMAOperationsResponse> call, Throwable t) {
                        EMMALog.d("Error processing operation call");

                        // Network errors, timeouts and conversion failures arrive here. The
                        // throwable is passed on so the caller can single out cases such as an SSL
                        // handshake failure.
                        callback.onObjectsFailed(operation, t);
                    }
                });
    }
}
