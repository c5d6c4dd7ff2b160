/*
 * Reports from the SDK to the adapter. SelriFen calls onUserLoginSuccess after a LoginSuccess
 * event and onUserLogout after logout clears the session.
 */
package com.selrifen.v5;

import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;

/**
 * What the SDK reports to the platform adapter.
 */
public interface GMOSDKCallback {
    void onCloseLoginView();

    void onClosePaymentView();

    void onGetPhonenumber(String gmoSDKPhone);

    void onPaymentSuccess(GMOPaymentResult paymentResult, String packageId);

    void onShareFacebookFail(GMOUserLoginResult result);

    void onShareFacebookSuccess(GMOUserLoginResult result);

    void onUpdatePhonenumber(String gmoSDKPhone);

    void onUserLoginSuccess(GMOUserLoginResult result);

    void onUserLogout(String userName);
}
