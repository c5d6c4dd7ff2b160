// Stand-in for the Facebook login SDK, which can't be had here: a failed login.
package com.selrifen.v5.libs.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
