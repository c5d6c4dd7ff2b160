/*
 * A process-wide singleton that holds the login session and opens the SDK's screens over the
 * game's activity. configure must run first: it stores the activity and callback, registers three
 * EventBus receivers, and fetches the SDK config into GamotaPreferencesHelper. Apart from
 * isUserLoggedIn, the methods that use mActivity do not check it for null. The session lives in an
 * encrypted preference store: isLogin, user name, id, email, token and login type, plus role keys
 * written by setRoleWithRoleName. destroySDK undoes configure's registrations, removes the button
 * and drops the callback.
 */
package com.selrifen.v5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.ui.BrowserActivity;
import com.selrifen.v5.ui.LoginActivity;
import com.selrifen.v5.ui.PaymentActivity;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * The SDK: configured once by the game's activity, it keeps the login session, opens the login,
 * payment and account screens and reports to its GMOSDKCallback.
 */
public class SelriFen {
    /**
     * Created lazily by getInstance; the same object serves every caller.
     */
    private static SelriFen instance;

    /**
     * Set by configure and nulled by destroySDK; every use checks it for null first.
     */
    public GMOSDKCallback sdkCallback;
    private Activity mActivity;
    /**
     * configure reads keepLoginSession and autoShowLoginDialog, so their setters must be called
     * before configure; hideWelcomeView is read on each login event and takes effect at any time.
     */
    private boolean hideWelcomeView = false;
    private boolean keepLoginSession = true;
    private boolean autoShowLoginDialog = false;
    /**
     * Created on the first setSDKButtonVisibility call, then removed and nulled by destroySDK.
     */
    private Button sdkButton;

    private final EventBus.Receiver loginSuccessReceiver = new EventBus.Receiver() {
        @Override
        public void onEvent(Object event) {
            // Events posted under LoginSuccess must be GMOUserLoginResult objects; any other type
            // fails this cast.
            GMOUserLoginResult result = (GMOUserLoginResult) event;
            if (!hideWelcomeView) {
                // The user name is filled into the welcome string resource.
                Toast.makeText(mActivity, mActivity.getString(R.string.com_gamota_welcome, result.getUserName()),
                        Toast.LENGTH_SHORT).show();
            }
            if (sdkCallback != null) {
                sdkCallback.onUserLoginSuccess(result);
            }
        }
    };

    private final EventBus.Receiver logoutReceiver = new EventBus.Receiver() {
        @Override
        public void onEvent(Object event) {
            // Same path as a logout started by the game: the session is cleared and the callback
            // is told which user it was.
            logout();
        }
    };

    private final EventBus.Receiver changeLanguageReceiver = new EventBus.Receiver() {
        @Override
        public void onEvent(Object event) {
            // Opens a new LoginActivity, presumably so the screens show the chosen language.
            showLoginView();
        }
    };

    /**
     * Synchronized so two threads calling it first at the same time still get a single instance.
     */
    public static synchronized SelriFen getInstance() {
        if (instance == null) {
            instance = new SelriFen();
        }
        return instance;
    }

    /** The encrypted store of the login session and the role, shared by all of the SDK's screens. */
    public static EncryptedPreferences sessionPreferences(Context context) {
        // A fresh store object is built on each call. Every session read and write in this class
        // goes through this method, so all of them use the same settings.
        return new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("ENCRYPTION_PASSWORD_PLACEHOLDER")
                .build();
    }

    public void configure(Activity activity, GMOSDKCallback callback) {
        // Must run before the assignments below, because destroySDK nulls sdkCallback. It also
        // unregisters the receivers before they are registered again and removes the button, which
        // is still attached to the previous activity.
        destroySDK();
        mActivity = activity;
        sdkCallback = callback;
        if (!keepLoginSession) {
            // Runs after mActivity is set, because clearSession reads the store through it.
            clearSession();
        }
        EventBus.getDefault().register("LoginSuccess", loginSuccessReceiver);
        EventBus.getDefault().register("EventLogout", logoutReceiver);
        EventBus.getDefault().register("ChangeLanguageSuccess", changeLanguageReceiver);

        // The helper needs a Context before the config callback can write into it.
        final GamotaPreferencesHelper preferenceHelper = GamotaPreferencesHelper.getInstance().init(activity);
        NetworkOperator.getInstance().init(activity).getConfig(new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                // Only the "data" object is stored, as JSON text. A response without that object,
                // or a failed request, leaves any earlier stored config in place.
                if (jsonObject != null && jsonObject.optJSONObject("data") != null) {
                    preferenceHelper.setConfig(jsonObject.optJSONObject("data").toString());
                }
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });

        // Reads isLogin after the optional clear above, so with keepLoginSession false and
        // autoShowLoginDialog true the login view always opens.
        if (autoShowLoginDialog && !isUserLoggedIn()) {
            showLoginView();
        }
    }

    /** false: a welcome is shown after each login. */
    public SelriFen setHideWelcomeView(boolean hide) {
        hideWelcomeView = hide;
        return this;
    }

    /** false: configure drops the stored session. */
    public SelriFen setKeepLoginSession(boolean keep) {
        keepLoginSession = keep;
        return this;
    }

    /** true: configure opens the login view when nobody is logged in. */
    public SelriFen setAutoShowLoginDialog(boolean show) {
        autoShowLoginDialog = show;
        return this;
    }

    public boolean isUserLoggedIn() {
        // Returns false before configure, and also when the key is absent.
        return mActivity != null && sessionPreferences(mActivity).getBoolean("isLogin", false);
    }

    public GMOUserLoginResult getUserInfo() {
        // Keys that are absent come back as empty strings. The package name comes from the
        // activity, not the store.
        EncryptedPreferences prefs = sessionPreferences(mActivity);
        GMOUserLoginResult result = new GMOUserLoginResult();
        result.setUserName(prefs.getString("userName", ""));
        result.setUserId(prefs.getString("userId", ""));
        result.setEmail(prefs.getString("userEmail", ""));
        result.setAccessToken(prefs.getString("accessToken", ""));
        result.setLoginType(prefs.getString("loginType", ""));
        result.setPackageName(mActivity.getPackageName());
        return result;
    }

    public void showLoginView() {
        mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
    }

    public void showPaymentView() {
        mActivity.startActivity(new Intent(mActivity, PaymentActivity.class));
    }

    public void logout() {
        // Reads the name before clearing it, so onUserLogout gets the user who was logged in, or
        // "" if nobody was.
        String userName = clearSession();
        if (sdkCallback != null) {
            sdkCallback.onUserLogout(userName);
        }
    }

    private String clearSession() {
        EncryptedPreferences prefs = sessionPreferences(mActivity);
        String userName = prefs.getString("userName", "");
        // isLogin is set to false rather than removed. The role keys written by
        // setRoleWithRoleName are not touched, and apply writes asynchronously.
        prefs.edit().remove("accessToken").remove("userId").remove("userName").remove("userEmail")
                .remove("loginType").putBoolean("isLogin", false).apply();
        return userName;
    }

    /** A button over the game's activity that opens the account browser. */
    public void setSDKButtonVisibility(boolean visible) {
        // Built and attached once; later calls only switch its visibility.
        if (sdkButton == null) {
            sdkButton = new Button(mActivity);
            sdkButton.setText(R.string.com_gamota_account);
            sdkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, so the page gets the current token, or "" after logout.
                    // Uri.encode escapes it for the query string, so a token "a b" becomes "a%20b"
                    // after "account?access_token=".
                    String token = sessionPreferences(mActivity).getString("accessToken", "");
                    Intent intent = new Intent(mActivity, BrowserActivity.class);
                    intent.putExtra("title", mActivity.getString(R.string.com_gamota_account));
                    intent.putExtra("url", mActivity.getString(R.string.com_gamota_api_url)
                            + "account?access_token=" + Uri.encode(token));
                    mActivity.startActivity(intent);
                }
            });
            // Laid over the activity's content, at its top-start corner, at wrap-content size.
            mActivity.addContentView(sdkButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        }
        // GONE also takes the button out of layout; VISIBLE shows it again.
        sdkButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The level goes to the server's event log and to Firebase. */
    public void trackLevel(int level) {
        Bundle bundle = new Bundle();
        // The same level goes to Firebase as LEVEL_UP and to the server as event "level_up" with
        // the level in decimal text, for example 12 becomes "12". Both results are ignored.
        bundle.putInt(FirebaseAnalytics.Param.LEVEL, level);
        FirebaseAnalytics.getInstance(mActivity).logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
        NetworkOperator.getInstance().init(mActivity).saveEventTracking("level_up", String.valueOf(level),
                new CancelableCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }
                });
    }

    public void setRoleWithRoleName(String roleName, String roleId, String zoneName, String zoneId) {
        // zoneName and zoneId are stored under serverName and serverId. These keys survive logout,
        // because clearSession does not remove them.
        sessionPreferences(mActivity).edit()
                .putString("roleName", roleName)
                .putString("roleId", roleId)
                .putString("serverName", zoneName)
                .putString("serverId", zoneId)
                .apply();
    }

    /** Ends the SDK: no more events reach the callback, and the SDK button is gone. */
    public void destroySDK() {
        EventBus.getDefault().unregister(loginSuccessReceiver);
        EventBus.getDefault().unregister(logoutReceiver);
        EventBus.getDefault().unregister(changeLanguageReceiver);
        if (sdkButton != null) {
            ((ViewGroup) sdkButton.getParent()).removeView(sdkButton);
            sdkButton = null;
        }
        sdkCallback = null;
    }
}
