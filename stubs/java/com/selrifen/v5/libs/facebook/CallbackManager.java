// Stand-in for the Facebook login SDK, which can't be had here: routes the sign-in screen's
// result to the callback registered through LoginManager.
package com.selrifen.v5.libs.facebook;

import android.app.Activity;
import android.content.Intent;

import com.selrifen.v5.libs.facebook.login.LoginManager;
import com.selrifen.v5.libs.facebook.login.LoginResult;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** The created manager; LoginManager.registerCallback stores the callback here. */
    final class Impl implements CallbackManager {
        private FacebookCallback<LoginResult> callback;

        public void setCallback(FacebookCallback<LoginResult> callback) {
            this.callback = callback;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LoginManager.REQUEST_CODE) {
                return false;
            }
            String token = data == null ? null : data.getStringExtra(FacebookLoginActivity.EXTRA_TOKEN);
            if (callback == null) {
                return true;
            } else if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (token != null) {
                callback.onSuccess(new LoginResult(new AccessToken(token)));
            } else {
                callback.onError(new FacebookException("No token"));
            }
            return true;
        }
    }
}
