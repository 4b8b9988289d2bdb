/*
 * Builds one shared Retrofit client on first use and exposes the HTTP calls as a Retrofit
 * interface whose methods return the raw ResponseBody for callers to parse.
 */
package com.zenmenex.mfp.networks;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class MainApiService {

    private static MainApiInterface apiService;
    private static final String baseUrl = "https://api-host.example/app/";

    public static MainApiInterface getMainApiService() {
        if (apiService == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Requests carry the device ID, email and name: they are logged only where OkHttp's
            // tag is set to debug (adb shell setprop log.tag.OkHttp DEBUG), not by default.
            interceptor.setLevel(Log.isLoggable("OkHttp", Log.DEBUG) ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("mfp.api.url", baseUrl))
                    .client(client)
                    .build();

            apiService = retrofit.create(MainApiInterface.class);
        }
        return apiService;
    }

    public interface MainApiInterface {
        /**
         * lang fills the path, e.g. "en" requests settings-en.php under the base URL.
         */
        @GET("settings-{lang}.php")
        Call<ResponseBody> getAppData(@Path("lang") String lang);

        /**
         * Both do.php calls pick the action through the method query value; e.g.
         * getDefaultFreq("get_freq", imei, "en") sends method=get_freq&imei=...&lang=en.
         */
        @GET("mtp/do.php")
        Call<ResponseBody> getDefaultFreq(@Query("method") String method, @Query("imei") String imei, @Query("lang") String lang);

        @GET("mtp/do.php")
        Call<ResponseBody> orderFreq(@Query("method") String method, @Query("imei") String imei, @Query("email") String email, @Query("name") String name, @Query("amount") String amount);
    }
}
