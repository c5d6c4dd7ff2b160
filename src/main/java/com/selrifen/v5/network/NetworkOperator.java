/*
 * Wraps the SDK's HTTP API behind one shared instance. init builds a Retrofit client once, against
 * the base URL from the com_gamota_api_url string resource. Each public method then starts an
 * asynchronous call whose result goes to a CancelableCallback, delivered on the main looper. init
 * must run before any request method, because api and mContext stay null until then. The
 * event-tracking and payment-token methods also read the stored access token and the device id
 * through mContext, so callers pass only their own values.
 */
package com.selrifen.v5.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.commons.GamotaPreferencesHelper;

import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The calls to the SDK's API server, whose address is the setting com_gamota_api_url.
 * Callbacks arrive on the main thread.
 */
public class NetworkOperator {
    /**
     * Created eagerly, but it holds no client until init runs.
     */
    private static final NetworkOperator INSTANCE = new NetworkOperator();
    /**
     * The application context is kept so the singleton does not hold an activity alive; every init
     * call replaces it.
     */
    private Context mContext;
    private Api api;

    /**
     * Retrofit turns each method into a request relative to the base URL. The FormUrlEncoded
     * methods send their Field values as an application/x-www-form-urlencoded body.
     */
    interface Api {
        @FormUrlEncoded
        @POST("login")
        Call<ResponseBody> login(@Field("username") String username, @Field("password") String password);

        @FormUrlEncoded
        @POST("register")
        Call<ResponseBody> register(@Field("username") String username, @Field("password") String password,
                                    @Field("email") String email);

        @FormUrlEncoded
        @POST("quick_login")
        Call<ResponseBody> quickLogin(@Field("device_id") String deviceId);

        @FormUrlEncoded
        @POST("login_facebook")
        Call<ResponseBody> loginFacebook(@Field("fb_token") String token);

        @FormUrlEncoded
        @POST("login_google")
        Call<ResponseBody> loginGoogle(@Field("google_token") String token);

        @FormUrlEncoded
        @POST("access_token")
        Call<ResponseBody> getAccessToken(@Field("client_id") String clientId, @Field("grant_type") String grantType,
                                          @Field("request_token") String requestToken);

        /**
         * A GET request, so the access token travels in the query string rather than in a form
         * body.
         */
        @GET("user_info")
        Call<ResponseBody> getInfoUser(@Query("access_token") String accessToken);

        @FormUrlEncoded
        @POST("event")
        Call<ResponseBody> saveEventTracking(@Field("event_key") String eventKey, @Field("event_params") String eventParams,
                                             @Field("device_id") String deviceId, @Field("access_token") String accessToken);

        @GET("config")
        Call<ResponseBody> getConfig();
    }

    public static NetworkOperator getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first call builds api; later calls only refresh mContext. A different base URL
     * resource therefore has no effect once the client exists.
     */
    public NetworkOperator init(Context context) {
        mContext = context.getApplicationContext();
        if (api == null) {
            // Retrofit hands every response and failure to the callback executor. Posting them to
            // a main-looper Handler is what puts onSuccess and onFailure on the main thread. No
            // converter factory is added, so the built-in ResponseBody conversion is why every Api
            // method returns ResponseBody.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            api = new Retrofit.Builder()
                    .baseUrl(mContext.getString(R.string.com_gamota_api_url))
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(Api.class);
        }
        return this;
    }

    /**
     * Reads the session store and falls back to the empty string when no token is stored.
     */
    private String accessToken() {
        return SelriFen.sessionPreferences(mContext).getString("accessToken", "");
    }

    public void login(String username, String password, CancelableCallback<ResponseBody> callback) {
        api.login(username, password).enqueue(callback);
    }

    public void register(String username, String password, String email, CancelableCallback<ResponseBody> callback) {
        api.register(username, password, email).enqueue(callback);
    }

    /** Logs in this device's quick account, which the server makes on the first call. */
    public void quickLogin(CancelableCallback<ResponseBody> callback) {
        // The device id comes from GamotaPreferencesHelper, which is initialised with the
        // application context on each call.
        api.quickLogin(GamotaPreferencesHelper.getInstance().init(mContext).getGmoDeviceId()).enqueue(callback);
    }

    public void loginFacebook(String token, CancelableCallback<ResponseBody> callback) {
        api.loginFacebook(token).enqueue(callback);
    }

    public void loginGoogle(String token, CancelableCallback<ResponseBody> callback) {
        api.loginGoogle(token).enqueue(callback);
    }

    public void getAccessToken(String clientId, String grantType, String requestToken,
                               CancelableCallback<ResponseBody> callback) {
        api.getAccessToken(clientId, grantType, requestToken).enqueue(callback);
    }

    public void getInfoUser(String accessToken, CancelableCallback<ResponseBody> callback) {
        api.getInfoUser(accessToken).enqueue(callback);
    }

    public void saveEventTracking(String eventKey, String eventParams, CancelableCallback<ResponseBody> callback) {
        // The device id and the current access token are attached here, so callers supply only the
        // event key and its params.
        api.saveEventTracking(eventKey, eventParams,
                GamotaPreferencesHelper.getInstance().init(mContext).getGmoDeviceId(), accessToken()).enqueue(callback);
    }

    public void getConfig(CancelableCallback<ResponseBody> callback) {
        api.getConfig().enqueue(callback);
    }

    /** The token that the server's payment pages take: the session's access token, the ads id and the platform. */
    public String generateTokenPayment(String adsId, String platform) {
        // The fields are joined with '|'. For example, token abc, ads id xyz and platform android
        // give abc|xyz|android.
        String raw = accessToken() + "|" + adsId + "|" + platform;
        // URL_SAFE swaps + and / for - and _, NO_PADDING drops the trailing =, and NO_WRAP avoids
        // line breaks. The result can therefore go into a query string unescaped, as
        // PaymentActivity does.
        return Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
