// Stand-in for the Facebook login SDK, which can't be had here: the token a login yields.
package com.selrifen.v5.libs.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
