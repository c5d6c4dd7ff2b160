/*
 * Drives a login screen that signs the user in by username and password, by a stored or newly
 * issued quick-play account, by Facebook, or by Google, and exchanges each result with a backend
 * through NetworkOperator. Each backend request shows the shared progress dialog and parses a JSON
 * reply whose status must be true and whose error_code must be zero. On success the user fields
 * are written into encryptedPreferences, a tracking event is logged, a GMOUserLoginResult is
 * posted as LoginSuccess on the EventBus, and the host activity is finished. The mutable loginType
 * field is the state that ties these steps together: each entry point sets it before its request,
 * so the success handler stores and reports the right type. Facebook and Google results arrive
 * through onActivityResult, which must forward to the Facebook CallbackManager and dispatch the
 * Google request codes, while a support bottom sheet and a language spinner share the same screen.
 */
package com.selrifen.v5.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrifen.v5.GMOFBEventTracking;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import com.cocosw.bottomsheet.BottomSheet;
import butterknife.ButterKnife;
import com.selrifen.v5.libs.customtabsclient.CustomTabsActivityHelper;
import com.selrifen.v5.libs.customtabshelper.CustomTabsHelperFragment;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.facebook.CallbackManager;
import com.selrifen.v5.libs.facebook.FacebookCallback;
import com.selrifen.v5.libs.facebook.FacebookException;
import com.selrifen.v5.libs.facebook.login.LoginManager;
import com.selrifen.v5.libs.facebook.login.LoginResult;
import com.selrifen.v5.libs.kayvannj.PermissionUtil;
import com.squareup.picasso.Picasso;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.ui.BrowserActivity;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own Facebook login callback, registered with the CallbackManager in initVariables,
 * and declares the Google connection-failure listener interface, whose method here does nothing.
 */
public class LoginFragment extends BaseFragment implements FacebookCallback<LoginResult>, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag for Google token errors; it is also passed to the callback of the Google backend
     * request.
     */
    private static final String TAG = "GamotaSDK_" + LoginFragment.class.getSimpleName();

    /**
     * Request code for the Google sign-in intent; onActivityResult compares against it to tell
     * that result apart from the consent-screen result.
     */
    private static final int RC_SIGN_IN = 0;

    /**
     * Request code for the consent screen started when getToken throws
     * UserRecoverableAuthException; the token fetch is retried only when that screen returns
     * RESULT_OK.
     */
    private static final int REQ_SIGN_IN_REQUIRED = 55664;

    private FirebaseAnalytics mFirebaseAnalytics;

    private EditText editUserName;
    private EditText editPassword;

    private ImageButton btnLoginFacebook;
    private ImageButton btnLoginGoogle;
    private Button btnLogin;
    private Button btnPlayNow;

    private TextView tvWarningMessage;
    private TextView tvLoginGoogle;
    private TextView tvForgotPassword;

    private LinearLayout lnLoginGoogle;
    private LinearLayout layoutAge18;

    private ImageButton btnSupport;

    private ImageView logoAge18;

    /**
     * One dialog shared by every backend request; showDialog and dimissDialog check isShowing so
     * chained requests never stack a second one.
     */
    private ProgressDialog progressDialog;
    private NetworkOperator networkOperator;

    private CallbackManager callbackManager;
    private GamotaPreferencesHelper preferenceHelper;

    /**
     * Receives the permission results forwarded from onRequestPermissionsResult.
     */
    private PermissionUtil.PermissionRequestObject mRequestObject;

    /**
     * Attached in initVariables; its static open method, together with mCustomTabsIntent (blue
     * toolbar, hidden URL bar, no title), is used for every link in the support sheet.
     */
    private CustomTabsHelperFragment mCustomTabsHelperFragment;
    private CustomTabsIntent mCustomTabsIntent;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Email of the last successful Google sign-in, kept so that when the consent screen returns,
     * the token fetch can be retried for the same account.
     */
    private String googleAccountName;

    /**
     * Passed to CustomTabsHelperFragment.open; it opens the URI with a plain ACTION_VIEW intent,
     * and when no app can handle it the exception is only printed and nothing opens.
     */
    private final CustomTabsActivityHelper.CustomTabsFallback mCustomTabsFallback = new CustomTabsActivityHelper.CustomTabsFallback() {
        @Override
        public void openUri(Activity activity, Uri uri) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        }
    };
    private Spinner spinner;
    /**
     * One timestamp shared by every button and by the support-sheet items, so a tap on any control
     * within 1000 ms of an accepted tap on any other is dropped. Example: a login tap accepted at
     * 20000 ms, then a Facebook tap at 20600 ms gives 600 < 1000 and is ignored; a tap at 21000 ms
     * gives 1000, which is not < 1000, and is accepted.
     */
    private long mLastClickTime = 0;
    /**
     * Starts as the password login type; Facebook, Google, login() and quickLogin() overwrite it,
     * and loginSuccess reads it for the stored session, the posted result and the tracking key.
     */
    private String loginType = "login_appota";
    /**
     * True only while Play Now drives login(); it selects the quick login type there and makes a
     * rejected login fall back to quickLogin instead of showing the server message.
     */
    private boolean isQuickLogin = false;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Builds the shared helpers that onCreateView and the click handlers use (preferenceHelper,
     * networkOperator, progressDialog), so these fields must be set before the view is built.
     */
    @Override
    public void initVariables() {
        mCustomTabsHelperFragment = CustomTabsHelperFragment.attachTo(this);
        mCustomTabsIntent = new CustomTabsIntent.Builder().enableUrlBarHiding()
                                                          .setToolbarColor(ContextCompat.getColor(mContext, R.color.blue))
                                                          .setShowTitle(false)
                                                          .build();
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
        callbackManager = CallbackManager.Factory.create();
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
        // Registering this fragment as the callback means Facebook results, once handed to
        // callbackManager.onActivityResult, end up in onSuccess, onCancel or onError below.
        LoginManager.getInstance().registerCallback(callbackManager, this);

        //Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    @Override
    public void loadData() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mParent = inflater.inflate(R.layout.com_gamota_fragment_login, container, false);
        ButterKnife.bind(this, mParent);

        editUserName = ButterKnife.findById(mParent, R.id.com_gamota_editLoginName);
        editPassword = ButterKnife.findById(mParent, R.id.com_gamota_editPassword);

        btnSupport = ButterKnife.findById(mParent, R.id.com_gamota_btn_support);
        btnLogin = ButterKnife.findById(mParent, R.id.com_gamota_btnLogin);
        btnLoginFacebook = ButterKnife.findById(mParent, R.id.com_gamota_btn_fb);
        btnLoginGoogle = ButterKnife.findById(mParent, R.id.com_gamota_btn_gg);
        btnPlayNow = ButterKnife.findById(mParent, R.id.com_gamota_btnPlay);
        layoutAge18 = ButterKnife.findById(mParent, R.id.ln_com_gamota_logo_age18);

        logoAge18 = ButterKnife.findById(mParent, R.id.com_gamota_logo_age18);
        tvWarningMessage = ButterKnife.findById(mParent, R.id.tvWarningMessage);
        tvForgotPassword = ButterKnife.findById(mParent, R.id.tvForgotPassword);

        spinner = ButterKnife.findById(mParent, R.id.spinner);
        spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        // Tints only the spinner's background drawable; the selected text color is set separately
        // in CustomOnItemSelectedListener.
        spinner.getBackground().setColorFilter(Color.parseColor("#6C6D6F"), PorterDuff.Mode.SRC_ATOP);

        // Positions 0 and 1 match the vi and en mapping in CustomOnItemSelectedListener.
        // Preselecting the stored language means the selection callback that follows finds no
        // change and does not finish the activity; any other stored value leaves the spinner at
        // its default position.
        if (preferenceHelper.getLang()
                            .equals("vi")) {
            spinner.setSelection(0);
        } else if (preferenceHelper.getLang()
                                   .equals("en")) {
            spinner.setSelection(1);
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                                                                                                      .build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext).addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                                                                .build();

        boolean isAge18 = preferenceHelper.getAgeWarningStatus();
        // Hidden first and shown only when the age-warning flag is set, so the section never shows
        // stale content.
        layoutAge18.setVisibility(View.GONE);
        if (isAge18) {
            layoutAge18.setVisibility(View.VISIBLE);
            tvWarningMessage.setText(preferenceHelper.getAgeWarningMessage());
            // A configured image URL is loaded with the avatar drawable as placeholder and error
            // image; otherwise the bundled age18 drawable is used.
            if (!TextUtils.isEmpty(preferenceHelper.getAgeWarningImage())) {
                Picasso.with(mContext)
                       .load(preferenceHelper.getAgeWarningImage())
                       .placeholder(R.drawable.avatar)
                       .error(R.drawable.avatar)
                       .into(logoAge18);
            } else {
                Picasso.with(mContext)
                       .load(R.drawable.age18)
                       .placeholder(R.drawable.age18)
                       .into(logoAge18);
            }
        }

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The built-in address is used only when no forgot-password URL is configured; the
                // page opens in BrowserActivity through its title and url extras, not in a custom
                // tab.
                String webForgotPassword = "https://accounts.sdkvendor.example/forgot_password";

                if (!TextUtils.isEmpty(preferenceHelper.getSupportForgotPassword())) {
                    webForgotPassword = preferenceHelper.getSupportForgotPassword();
                }

                // show website in the browser
                Intent intent = new Intent(mContext, BrowserActivity.class);
                intent.putExtra("title", mContext.getString(R.string.com_gamota_forgot));
                intent.putExtra("url", webForgotPassword);
                mContext.startActivity(intent);

            }
        });

        // Prefills the username cached by the last password login; loginSuccess caches it only for
        // that type, and the Facebook, Google and Play Now taps clear it.
        if (!TextUtils.isEmpty(preferenceHelper.getCacheLoginSessionUsername())) {
            editUserName.setText(preferenceHelper.getCacheLoginSessionUsername());
        }

        editUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Both watchers apply the same rule, so an edit in either field re-evaluates the
                // button: it is enabled only when both fields are non-empty. Example: username "a"
                // with an empty password leaves it disabled.
                if (TextUtils.isEmpty(editUserName.getText()) || TextUtils.isEmpty(editPassword.getText())) {
                    btnLogin.setEnabled(false);
                } else {
                    btnLogin.setEnabled(true);
                }

            }
        });

        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Mirror of the username watcher, so clearing the password also disables the
                // button.
                if (TextUtils.isEmpty(editUserName.getText()) || TextUtils.isEmpty(editPassword.getText())) {
                    btnLogin.setEnabled(false);
                } else {
                    btnLogin.setEnabled(true);
                }
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                // The timestamp is updated only when a tap is accepted, so rapid repeated taps do
                // not extend the lockout.
                mLastClickTime = SystemClock.elapsedRealtime();

                // Cleared before login() so the attempt is recorded as a password login and a
                // rejection shows the server message rather than triggering the quick-login
                // fallback.
                isQuickLogin = false;

                login(editUserName.getText()
                                  .toString(), editPassword.getText()
                                                           .toString());
            }
        });

        btnLoginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Clearing the cached username means the next visit does not prefill it; only a
                // later successful password login caches it again.
                preferenceHelper.clearCacheLoginSessionUsername();

                loginFacebook();
            }
        });

        btnLoginGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                preferenceHelper.clearCacheLoginSessionUsername();

                // Set here because neither signIn nor the later token task sets it, and
                // loginSuccess reads it when the backend replies.
                loginType = "login_google";

                signIn();
            }
        });

        btnPlayNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                preferenceHelper.clearCacheLoginSessionUsername();

                // Must be set before login() runs so a rejected stored account is replaced by
                // quickLogin instead of surfacing an error.
                isQuickLogin = true;

                // reuse stored quick-login credentials if present, otherwise request a new quick account
                if (!TextUtils.isEmpty(preferenceHelper.getQuickLoginUsername()) && !TextUtils.isEmpty(preferenceHelper.getQuickLoginPassword())) {
                    // quickLogin stores the password Base64-encoded; it is decoded back to a
                    // string before being sent. Encoding and decoding both use the platform
                    // default charset, so the round trip is symmetric.
                    byte[] decodeValue = Base64.decode(preferenceHelper.getQuickLoginPassword(), Base64.DEFAULT);
                    login(preferenceHelper.getQuickLoginUsername(), new String(decodeValue));
                } else {
                    // With no stored username or password, a fresh quick account is requested from
                    // the backend.
                    quickLogin();
                }
            }
        });

        btnSupport.setVisibility(View.VISIBLE);
        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelp();
            }
        });

        return mParent;
    }

    /**
     * Shows a bottom sheet built from menu_support; the listener dispatches on the clicked item's
     * id, and every branch except the phone call opens a URL taken from preferenceHelper.
     */
    private void showHelp() {
        new BottomSheet.Builder(getActivity()).title("SelriFen 5.1.29p4")
                                              .sheet(R.menu.menu_support)
                                              .listener(new DialogInterface.OnClickListener() {

                                                  /**
                                                   * Called when a BottomSheet item is clicked, you can check the id here
                                                   * @param dialog The button's parent DialogInterface
                                                   * @param which The id of the item which was clicked
                                                   */
                                                  @Override
                                                  public void onClick(DialogInterface dialog, int which) {

                                                      // mis-clicking prevention, using threshold of 1000 ms
                                                      if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                                          return;
                                                      }
                                                      mLastClickTime = SystemClock.elapsedRealtime();

                                                      // ACTION_DIAL only opens the dialer with the number
                                                      // filled in and places no call, so no call
                                                      // permission is involved.
                                                      if (which == R.id.com_gamota_action_call) {
                                                          Intent intent = new Intent(Intent.ACTION_DIAL);
                                                          intent.setData(Uri.parse("tel:" + preferenceHelper.getSupportPhone()));
                                                          startActivity(intent);
                                                      } else if (which == R.id.com_gamota_action_website) {
                                                          String urlSupport = preferenceHelper.getSupportWebsite();
                                                          String websiteSupport = urlSupport;

                                                          // For a logged-in user the session values are
                                                          // appended as query parameters, each percent-encoded
                                                          // by Uri.encode so characters such as & or = cannot
                                                          // break the query. Example: role name "A&B" becomes
                                                          // "A%26B". Missing role and server values default to
                                                          // "00000" and a missing token to an empty string.
                                                          if (encryptedPreferences.getBoolean("isLogin", false)) {
                                                              String access_token = encryptedPreferences.getString("accessToken", "");
                                                              String roleID = encryptedPreferences.getString("roleId", "00000");
                                                              String roleName = encryptedPreferences.getString("roleName", "00000");
                                                              String serverID = encryptedPreferences.getString("serverId", "00000");
                                                              String serverName = encryptedPreferences.getString("serverName", "00000");

                                                              websiteSupport = urlSupport + "?api_key=" + Uri.encode(access_token) + "&role_id=" + Uri.encode(roleID) +
                                                                      "&role_name=" + Uri.encode(roleName) + "&server_id=" + Uri.encode(serverID) + "&server_name=" + Uri.encode(serverName);
                                                          }

                                                          // Opened in a custom tab, with mCustomTabsFallback
                                                          // handed over for the case where custom tabs cannot
                                                          // be used.
                                                          CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(websiteSupport), mCustomTabsFallback);
                                                      } else if (which == R.id.com_gamota_action_fbgroup) {
                                                          CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportFbGroup()), mCustomTabsFallback);
                                                      } else if (which == R.id.com_gamota_action_fan_page) {
                                                          CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportFanpage()), mCustomTabsFallback);
                                                      } else if (which == R.id.com_gamota_action_messager) {
                                                          CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportMessenger()), mCustomTabsFallback);
                                                      } else if (which == R.id.com_gamota_action_forgot) {
                                                          CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(preferenceHelper.getSupportForgotPassword()), mCustomTabsFallback);
                                                      }
                                                  }
                                              })
                                              .show();
    }

    /**
     * Sends the credentials to the backend. A reply with status true and code 0 goes to
     * loginSuccess; a rejection during a quick login discards the stored account and requests a
     * new one; any other rejection shows the server message.
     */
    private void login(String username, String password) {

        if (!Util.isNetworkConnected(mContext)) {
            // Only this entry point also posts LoginError on the EventBus when offline; quickLogin
            // and loginFacebook just show the dialog.
            EventBus.getDefault()
                    .post(getString(R.string.no_network_connection), "LoginError");

            ErrorNotifier.showErrorDialog(mContext, getString(R.string.no_network_connection));
            return;
        }

        showDialog();

        // The type is derived here from isQuickLogin, which the click handler set, so callers need
        // not set loginType themselves.
        loginType = isQuickLogin ? "login_quick" : "login_appota";

        networkOperator.login(username, password, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Dismissed first so that the error dialog, the toast or the activity finish that
                // follows is not covered by the progress dialog.
                dimissDialog();

                // A null result from JsonUtil leads to nothing beyond the dismissed dialog: no
                // message and no retry.
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        boolean status = jsonObject.getBoolean("status");
                        int code = jsonObject.getInt("error_code");
                        // Both conditions are required. Example: status true with error_code 3 is
                        // treated as a rejection.
                        if (status && code == 0) {

                            // The user fields are read from data when that key exists; otherwise
                            // the top-level object itself must carry them.
                            if (jsonObject.has("data")) {
                                jsonObject = jsonObject.getJSONObject("data");
                            }

                            loginSuccess(jsonObject);
                        } else {

                            // Only attempts started by Play Now take this path; it clears the
                            // device id, the stored credentials and the force-update flag before
                            // asking for a fresh account.
                            if (isQuickLogin) {
                                // the stored quick-login credentials were rejected:
                                // drop them and request a new quick-login account
                                preferenceHelper.clearGmoDeviceId();
                                preferenceHelper.clearQuickLoginUsername();
                                preferenceHelper.clearQuickLoginPassword();
                                preferenceHelper.clearForceUpdateInfoQuickLogin();

                                quickLogin();
                            } else {
                                ErrorNotifier.showErrorDialog(mContext, jsonObject.getString("message"));
                            }
                        }
                    } catch (Exception e) {
                        // Catches any failure while parsing or inside loginSuccess, such as a
                        // missing field, and reports it with a generic toast.
                        e.printStackTrace();

                        ErrorNotifier.showErrorToast(mContext, getString(R.string.com_gamota_error));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Transport-level failure: the dialog is closed and a generic toast is shown, with
                // no fallback even for a quick login.
                dimissDialog();

                error.printStackTrace();

                ErrorNotifier.showErrorToast(mContext, getString(R.string.com_gamota_error));
            }

        });
    }

    /**
     * Requires access_token, user_id, username and email in the object. Because the values are
     * read while the edit chain is built, a missing field throws JSONException before apply()
     * runs, so nothing is stored; the caller catches it.
     */
    private void loginSuccess(JSONObject jsonObject) throws JSONException {

        encryptedPreferences.edit()
                            .putString("accessToken", jsonObject.getString("access_token"))
                            .putString("userId", jsonObject.getString("user_id"))
                            .putString("userName", jsonObject.getString("username"))
                            .putString("userEmail", jsonObject.getString("email"))
                            .putString("loginType", loginType)
                            .putBoolean("isLogin", true)
                            .apply();

        // Built from the same JSON fields that were just stored, plus the app's package name.
        GMOUserLoginResult result = new GMOUserLoginResult();
        result.setUserName(jsonObject.getString("username"));
        result.setLoginType(loginType);
        result.setUserId(jsonObject.getString("user_id"));
        result.setEmail(jsonObject.getString("email"));
        result.setAccessToken(jsonObject.getString("access_token"));
        result.setPackageName(mContext.getPackageName());

        // The password type is reported under the key login_normal; every other type, such as
        // login_facebook, is reported unchanged.
        String keyLogEvent = loginType;

        if (loginType.equals("login_appota")) {
            keyLogEvent = "login_normal";
        }

        trackEventLogin(keyLogEvent, jsonObject.getString("user_id"));

        // Subscribers receive the result before the activity is finished.
        EventBus.getDefault()
                .post(result, "LoginSuccess");

        // Only password logins cache the user id and name for prefilling, reading them back from
        // the values stored above.
        if (loginType.equals("login_appota")) {
            preferenceHelper.setCacheLoginSessionUserID(encryptedPreferences.getString("userId", ""));
            preferenceHelper.setCacheLoginSessionUsername(encryptedPreferences.getString("userName", ""));
        }

        // Closes the host activity, which ends the login screen on every successful path that
        // reaches this point.
        getActivity().finish();
    }

    /**
     * Reports the login once to Firebase through GMOFBEventTracking and once to the backend with
     * empty parameters.
     */
    private void trackEventLogin(String keyLogEvent, String user_id) {
        GMOFBEventTracking.trackEventLogin(mFirebaseAnalytics, keyLogEvent, user_id);
        saveEventTracking(keyLogEvent, "");
    }

    /**
     * Asks the backend to issue a new quick-play account; no credentials are sent. The reply
     * carries the password, which is saved so later Play Now taps can log in again through
     * login().
     */
    private void quickLogin() {
        if (!Util.isNetworkConnected(mContext)) {
            ErrorNotifier.showErrorDialog(mContext, getString(R.string.no_network_connection));
            return;
        }

        showDialog();

        // Set here as well because this method is also reached directly from Play Now, without
        // going through login().
        loginType = "login_quick";

        networkOperator.quickLogin(new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();

                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        boolean status = jsonObject.getBoolean("status");
                        int code = jsonObject.getInt("error_code");
                        if (status && code == 0) {
                            // The accounts arrive as an array; only the first element is used, and
                            // an empty array shows the server message.
                            JSONArray array = jsonObject.getJSONArray("data");
                            if (array.length() > 0) {
                                JSONObject object = array.getJSONObject(0);
                                // The access token sits in a nested token object, unlike the flat
                                // replies of the other logins, so this reply is handled inline
                                // instead of through loginSuccess.
                                JSONObject token = object.getJSONObject("token");
                                // Besides the fields loginSuccess stores, this also records
                                // require_update_password as shouldUpdateInfo and the top-level
                                // first_login as firstLogin; a missing field throws before
                                // apply(), so nothing is stored.
                                encryptedPreferences.edit()
                                                    .putString("accessToken", token.getString("access_token"))
                                                    .putString("userId", object.getString("user_id"))
                                                    .putString("userName", object.getString("username"))
                                                    .putString("userEmail", object.getString("email"))
                                                    .putString("loginType", loginType)
                                                    .putBoolean("shouldUpdateInfo", object.getBoolean("require_update_password"))
                                                    .putBoolean("isLogin", true)
                                                    .putInt("firstLogin", jsonObject.getInt("first_login"))
                                                    .apply();
                                // Saved so the next Play Now tap reuses this account through
                                // login(); the password is stored Base64-encoded and decoded in
                                // the Play Now handler.
                                preferenceHelper.setQuickLoginUsername(object.getString("username"));
                                preferenceHelper.setQuickLoginPassword(Base64.encodeToString(object.getString("password").getBytes(), Base64.DEFAULT));

                                GMOUserLoginResult result = new GMOUserLoginResult();
                                result.setUserName(object.getString("username"));
                                result.setLoginType(loginType);
                                result.setUserId(object.getString("user_id"));
                                result.setEmail(object.getString("email"));
                                result.setAccessToken(token.getString("access_token"));
                                result.setPackageName(mContext.getPackageName());

                                // The quick type is passed straight through as the tracking key,
                                // without the mapping loginSuccess applies.
                                trackEventLogin(loginType, object.getString("user_id"));

                                EventBus.getDefault()
                                        .post(result, "LoginSuccess");

                                // Unlike loginSuccess, no session username is cached here, so the
                                // prefill stays empty after a quick login.
                                getActivity().finish();
                            } else {
                                ErrorNotifier.showErrorDialog(mContext, jsonObject.getString("message"));
                            }
                        } else {
                            ErrorNotifier.showErrorDialog(mContext, jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        // Only JSONException is caught on this path; a missing field produces a
                        // generic toast.
                        e.printStackTrace();

                        ErrorNotifier.showErrorToast(mContext, getString(R.string.com_gamota_error));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();

                dimissDialog();

                ErrorNotifier.showErrorToast(mContext, getString(R.string.com_gamota_error));
            }
        });
    }

    /**
     * Checks the network, records the Facebook type, then starts the Facebook login from this
     * fragment so its result returns through onActivityResult and the callbackManager.
     */
    private void loginFacebook() {
        if (!Util.isNetworkConnected(mContext)) {
            ErrorNotifier.showErrorDialog(mContext, getString(R.string.no_network_connection));
            return;
        }

        loginType = "login_facebook";

        LoginManager.getInstance()
                    .logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        String fbToken = loginResult.getAccessToken()
                                    .getToken();

        loginToFacebook(fbToken);
    }

    @Override
    public void onCancel() {
        // loginType stays at the Facebook type after a cancel until the next entry point
        // overwrites it.
        ErrorNotifier.showErrorToast(mContext, getString(R.string.com_gamota_login_facebook_canceled));
    }

    @Override
    public void onError(FacebookException error) {
        error.printStackTrace();
        ErrorNotifier.showErrorDialog(mContext, error.getMessage());
    }

    /**
     * Handles the reply with the same status, error_code and data rules as login(), but a
     * rejection only shows the server message.
     */
    private void loginToFacebook(String token) {
        showDialog();

        networkOperator.loginFacebook(token, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();

                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        boolean status = jsonObject.getBoolean("status");
                        int code = jsonObject.getInt("error_code");
                        if (status && code == 0) {

                            if (jsonObject.has("data")) {
                                jsonObject = jsonObject.getJSONObject("data");
                            }

                            loginSuccess(jsonObject);
                        } else {
                            ErrorNotifier.showErrorDialog(mContext, jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        ErrorNotifier.showErrorToast(mContext, getString(R.string.com_gamota_error));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                dimissDialog();

                error.printStackTrace();

                ErrorNotifier.showErrorToast(mContext, getString(R.string.com_gamota_error));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to the Facebook callbackManager first, so Facebook results
        // reach this fragment's callbacks; the Google request codes are checked afterwards.
        super.onActivityResult(requestCode, resultCode, data);

        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (requestCode == REQ_SIGN_IN_REQUIRED && resultCode == Activity.RESULT_OK) {
            // the user gave consent: fetch the token again
            new RetrieveTokenTask().execute(googleAccountName);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the permission result on to the pending request object.
        mRequestObject.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Launches the Google account picker; its result comes back to onActivityResult under
     * RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * A failed or cancelled sign-in does nothing. On success the email is kept in
     * googleAccountName, and the OAuth token is fetched off the main thread before the backend
     * exchange.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        if (result.isSuccess()) {
            // Signed in successfully, fetch an OAuth token for the account.
            GoogleSignInAccount acct = result.getSignInAccount();

            googleAccountName = acct.getEmail();
            new RetrieveTokenTask().execute(googleAccountName);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * GoogleAuthUtil.getToken blocks, so it runs in doInBackground; onPostExecute runs on the main
     * thread and either starts the consent screen, shows an error, or sends the token to the
     * backend.
     */
    private class RetrieveTokenTask extends AsyncTask<String, Void, String> {

        /**
         * Set on the background thread when the user must grant consent, and read in onPostExecute
         * after the background step has finished.
         */
        private Intent consentIntent;

        @Override
        protected String doInBackground(String... params) {
            String accountName = params[0];
            // getToken expects "oauth2:" followed by space-separated scopes; here those are
            // profile and email.
            String scopes = "oauth2:profile email";
            String token = null;
            try {
                token = GoogleAuthUtil.getToken(mContext, accountName, scopes);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } catch (UserRecoverableAuthException e) {
                consentIntent = e.getIntent();
            } catch (GoogleAuthException e) {
                Log.e(TAG, e.getMessage());
            }
            // Null whenever any of the exceptions above occurred.
            return token;
        }

        @Override
        protected void onPostExecute(String accessToken) {
            super.onPostExecute(accessToken);

            // A null token means either consent is needed, in which case the consent screen starts
            // and onActivityResult retries on RESULT_OK, or the fetch failed, in which case a
            // generic toast is shown.
            if (accessToken == null) {
                if (consentIntent != null) {
                    startActivityForResult(consentIntent, REQ_SIGN_IN_REQUIRED);
                } else {
                    ErrorNotifier.showErrorToast(mContext, getString(R.string.com_gamota_error));
                }
                return;
            }

            showDialog();

            // The reply follows the same status, error_code and data rules as the other logins;
            // loginType was set by the Google button handler.
            networkOperator.loginGoogle(accessToken, new CancelableCallback<ResponseBody>(TAG) {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    JSONObject jsonObject = JsonUtil.getResponseData(response);
                    if (jsonObject != null) {
                        try {
                            boolean status = jsonObject.getBoolean("status");
                            int code = jsonObject.getInt("error_code");
                            if (status && code == 0) {

                                if (jsonObject.has("data")) {
                                    jsonObject = jsonObject.getJSONObject("data");
                                }

                                loginSuccess(jsonObject);
                            } else {
                                ErrorNotifier.showErrorDialog(mContext, jsonObject.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            ErrorNotifier.showErrorToast(mContext, getString(R.string.com_gamota_error));
                        }
                    }

                    // Runs after either branch, including a null reply; on success loginSuccess
                    // has already finished the activity by this point.
                    dimissDialog();
                }

                @Override
                public void onFailure(Throwable error) {
                    dimissDialog();

                    // No fallback here; the user can tap the Google button again.
                    ErrorNotifier.showErrorToast(mContext, getString(R.string.com_gamota_error));
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fire-and-forget: both callbacks are empty, so a failed tracking call is never reported or
     * retried.
     */
    private void saveEventTracking(final String eventKey, final String eventParams) {
        networkOperator.saveEventTracking(eventKey, eventParams, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {

            }


            @Override
            public void onFailure(Throwable error) {

            }
        });
    }

    private void showDialog() {
        // Guarded on null and on isShowing so a chained request, such as login falling back to
        // quickLogin, does not show the dialog twice.
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    private void dimissDialog() {
        // Calling this when the dialog is not showing is harmless, since the isShowing check skips
        // dismiss.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Maps the spinner position to a language code. Only an actual change is saved, announced as
     * ChangeLanguageSuccess and followed by finishing the host activity.
     */
    private class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (parent.getChildAt(0) != null) { // none yet when a restored spinner reports before its layout
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.color_logout));
            }

            // Defaults to vi, so any position other than 0 or 1 also maps to vi. Example: position
            // 2 gives vi.
            String lang = "vi";
            if (pos == 0) {
                lang = "vi";
            } else if (pos == 1) {
                lang = "en";
            }

            // Comparing with the stored language keeps the callback triggered by the preselection
            // in onCreateView from finishing the activity.
            if (!preferenceHelper.getLang()
                                 .equals(lang)) {

                preferenceHelper.setLang(lang);

                EventBus.getDefault()
                        .post(lang, "ChangeLanguageSuccess");

                // Finishes the host activity right after the language is saved and the event
                // posted.
                getActivity().finish();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }
}
