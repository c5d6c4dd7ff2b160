// Stand-in for the Facebook login SDK, which can't be had here: a successful login.
package com.selrifen.v5.libs.facebook.login;

import com.selrifen.v5.libs.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
