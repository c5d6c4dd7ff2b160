// Stand-in for the Facebook login SDK, which can't be had here: starts the sign-in screen.
package com.selrifen.v5.libs.facebook.login;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.selrifen.v5.libs.facebook.CallbackManager;
import com.selrifen.v5.libs.facebook.FacebookCallback;
import com.selrifen.v5.libs.facebook.FacebookLoginActivity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Starts the local FacebookLoginActivity for a result, unlike the Facebook SDK, whose login runs
 * through Facebook's app or web dialog.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) manager).setCallback(callback);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent(fragment.getContext(), FacebookLoginActivity.class);
        intent.putStringArrayListExtra(FacebookLoginActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }
}
