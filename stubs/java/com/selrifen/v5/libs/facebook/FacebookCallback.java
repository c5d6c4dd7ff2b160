// Stand-in for the Facebook login SDK, which can't be had here: result callback of a login.
package com.selrifen.v5.libs.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
