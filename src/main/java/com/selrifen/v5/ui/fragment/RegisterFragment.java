/*
 * Registration form shown as the second page of the sign-in pager. A tap on the register button
 * runs local checks on the username, password and email, and only when all of them pass does it
 * send the registration request. A successful reply triggers an immediate login with the returned
 * username and the typed password. A successful login saves the session to the shared preferences
 * store, builds a login result, records a sign-up analytics event, posts the result on the event
 * bus and finishes the activity. Network and server errors stop the chain at the failing step with
 * a dialog or a toast.
 */
package com.selrifen.v5.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selrifen.v5.GMOFBEventTracking;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterFragment extends BaseFragment {

    private static final String TAG = RegisterFragment.class.getSimpleName();
    private EditText editUserName, editPassword, editEmail;
    private Button btnRegister;
    private NetworkOperator networkOperator;
    private ProgressDialog progressDialog;
    private int firstLogin;
    /**
     * Login type written both with the session and into the result; login assigns it again before
     * each request.
     */
    private String loginType = "login_appota";
    private FirebaseAnalytics mFirebaseAnalytics;


    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    /**
     * Creates the network operator, progress dialog and analytics instance that register, login
     * and loginSuccess rely on.
     */
    @Override
    public void initVariables() {
        firstLogin = encryptedPreferences.getInt("firstLogin", 0);
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        mParent = inflater.inflate(R.layout.com_gamota_fragment_register, container, false);

        ButterKnife.bind(this, mParent);

        //bind UI
        editUserName = ButterKnife.findById(mParent, R.id.com_gamota_edit_username);
        editPassword = ButterKnife.findById(mParent, R.id.com_gamota_editPassword);
        editEmail = ButterKnife.findById(mParent, R.id.com_gamota_edit_email);
        btnRegister = ButterKnife.findById(mParent, R.id.com_gamota_btn_register);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });

        return mParent;
    }

    @Override
    public void loadData() {

    }

    /**
     * The checks stop at the first failure, which focuses that field and shows its error; the
     * request is sent only when every check passes.
     */
    private void doRegister() {
        Pattern whitespacePattern = Pattern.compile("\\s");
        // Username length must be 6 to 16 inclusive: "alice" (5 characters) fails, a 16-character
        // name passes and a 17-character name fails. The characters themselves are not checked
        // here.
        if (editUserName.getText().toString().length() < 6 || editUserName.getText().toString().length() > 16) {
            // Focusable in touch mode is set so that requestFocus moves the cursor to the field
            // even while the user is touching the screen.
            editUserName.setFocusableInTouchMode(true);
            editUserName.requestFocus();
            editUserName.setError(mContext.getString(R.string.username_characters));
            return;
        }
        // Passwords have a minimum length of 6 and no maximum.
        if (editPassword.getText().toString().length() < 6) {
            editPassword.setFocusableInTouchMode(true);
            editPassword.requestFocus();
            editPassword.setError(mContext.getString(R.string.password_characters));
            return;
        }
        // \s matches any whitespace character anywhere, so "abc def" and a password with a
        // trailing space are both rejected.
        Matcher matcher = whitespacePattern.matcher(editPassword.getText().toString());
        if (matcher.find()) {
            editPassword.setFocusableInTouchMode(true);
            editPassword.requestFocus();
            editPassword.setError(mContext.getString(R.string.password_contain_white_space));
            return;

        }


        if (TextUtils.isEmpty(editEmail.getText().toString())) {
            editEmail.setFocusableInTouchMode(true);
            editEmail.requestFocus();
            editEmail.setError(mContext.getString(R.string.email_empty));
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(editEmail.getText().toString()).matches()) {
            editEmail.setFocusableInTouchMode(true);
            editEmail.requestFocus();
            editEmail.setError(mContext.getString(R.string.email_invalid));
            return;
        }
        register();


    }

    private void register() {
        // The offline check runs before the dialog is shown, so no spinner is left on screen.
        if (!Util.isNetworkConnected(mContext)) {
            ErrorNotifier.showErrorDialog(mContext, mContext.getString(R.string.no_network_connection));
            return;
        }
        // The same dialog instance is shared by register and login, so it is only shown when not
        // already visible.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        networkOperator.register(editUserName.getText().toString(), editPassword.getText().toString(),
                editEmail.getText().toString(), new CancelableCallback<ResponseBody>(TAG) {
                    @Override
                    public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Dismissed first on every reply; a body that cannot be parsed to JSON
                        // then ends the flow with no message.
                        progressDialog.dismiss();
                        JSONObject jsonObject = JsonUtil.getResponseData(response);
                        if (jsonObject != null) {
                            try {
                                boolean status = jsonObject.getBoolean("status");
                                int code = jsonObject.getInt("error_code");
                                // Success needs both a true status and error code 0; anything else
                                // shows the server's message in a dialog.
                                if (status && code == 0) {
                                    // Uses the username from the reply rather than from the field,
                                    // together with the password read from the field at this
                                    // moment.
                                    login(jsonObject.getString("username"), editPassword.getText().toString());

                                } else {
                                    ErrorNotifier.showErrorDialog(mContext, jsonObject.getString("message"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_gamota_error));
                            }
                        }

                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // Transport failures also close the dialog before the toast appears.
                        progressDialog.dismiss();
                        error.printStackTrace();
                        ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_gamota_error));
                    }
                });
    }

    private void login(String username, String password) {
        if (!Util.isNetworkConnected(mContext)) {
            ErrorNotifier.showErrorDialog(mContext, mContext.getString(R.string.no_network_connection));
            return;
        }
        // When called after registration, this shows again the dialog that the registration reply
        // dismissed, this time for the login request.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        loginType="login_appota";
        networkOperator.login(username, password, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        boolean status = jsonObject.getBoolean("status");
                        int code = jsonObject.getInt("error_code");
                        if (status && code == 0) {
                            // Session fields may be nested under data or sit at the top level; in
                            // both shapes loginSuccess receives the object that holds access_token
                            // and the other fields.
                            if (jsonObject.has("data")) {
                                jsonObject = jsonObject.getJSONObject("data");
                            }
                            loginSuccess(jsonObject);
                        } else {
                            ErrorNotifier.showErrorDialog(mContext, jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_gamota_error));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                progressDialog.dismiss();
                error.printStackTrace();
                ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_gamota_error));
            }
        });

    }

    /**
     * Every getString in the chain runs before apply, so if any of the four keys is missing, a
     * JSONException escapes before anything is stored and login's catch shows the error toast. The
     * isLogin flag saved here is what EntryFragment's help sheet reads before adding the token to
     * the support URL.
     */
    private void loginSuccess(JSONObject jsonObject) throws JSONException {
        encryptedPreferences.edit()
                .putString("accessToken",jsonObject.getString("access_token"))
                .putString("userId",jsonObject.getString("user_id"))
                .putString("userName",jsonObject.getString("username"))
                .putString("userEmail",jsonObject.getString("email"))
                .putString("loginType", loginType)
                .putBoolean("isLogin", true)
                .apply();

        GMOUserLoginResult result = new GMOUserLoginResult();
        result.setUserName(jsonObject.getString("username"));
        result.setLoginType(loginType);
        result.setUserId(jsonObject.getString("user_id"));
        result.setEmail(jsonObject.getString("email"));
        result.setAccessToken(jsonObject.getString("access_token"));


        result.setPackageName(mContext.getPackageName());
        GMOFBEventTracking.trackSignUp(mFirebaseAnalytics);
        // Subscribers to the LoginSuccess tag receive the result, and then finishing the activity
        // closes the whole sign-in screen, including the pager.
        EventBus.getDefault().post(result,"LoginSuccess");
        getActivity().finish();
    }
}
