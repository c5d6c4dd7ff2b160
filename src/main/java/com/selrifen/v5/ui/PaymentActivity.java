/*
 * Shows the server's payment page in a WebView and completes the purchases the page asks for.
 * onCreate builds the page URL from NetworkOperator's payment token plus the roleId and serverId
 * in the session store. It also registers a WebAppInterface whose billing callback calls buy. A
 * successful purchase reports a GMOPaymentResult to the SDK callback and finishes the activity.
 * The paid flag then keeps onDestroy from also reporting that the view was closed.
 */
package com.selrifen.v5.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.selrifen.v5.GMOWebAppCallback;
import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.libs.billing.BillingService;
import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.network.WebAppInterface;

/**
 * The payment view: the server's payment page for this session, role and server. The page's
 * "Android" bridge buys a package through the billing service.
 */
public class PaymentActivity extends AppCompatActivity {
    private EncryptedPreferences encryptedPreferences;
    /**
     * Set only by a successful buy; onDestroy reads it to choose between the two callbacks.
     */
    private boolean paid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        encryptedPreferences = SelriFen.sessionPreferences(this);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Only onInappBilling acts in this view; logout and callback-URI requests from the page
        // are ignored here.
        webView.addJavascriptInterface(new WebAppInterface(this, new GMOWebAppCallback() {
            @Override
            public void onLogout() {
            }

            @Override
            public void callbackURI(String uri, String appId) {
            }

            @Override
            public void onInappBilling(String packageItem) {
                buy(packageItem);
            }
        }), "Android");

        // init is called here as well, so the token can be built even if the singleton was not set
        // up earlier.
        String token = NetworkOperator.getInstance().init(this)
                .generateTokenPayment(GamotaPreferencesHelper.getInstance().init(this).getGoogleAdvertising(), "android");
        // The role and server ids are passed through Uri.encode because they may contain spaces or
        // '&'. The token needs no escaping, since it is URL-safe Base64 without padding.
        webView.loadUrl(getString(R.string.com_gamota_api_url) + "payment?token=" + token
                + "&role_id=" + Uri.encode(encryptedPreferences.getString("roleId", ""))
                + "&server_id=" + Uri.encode(encryptedPreferences.getString("serverId", "")));
    }

    private void buy(String packageItem) {
        // A null token means the purchase did not complete. The user sees an error toast and the
        // view stays open for another try.
        String purchaseToken = BillingService.purchase(packageItem);
        if (purchaseToken == null) {
            ErrorNotifier.showErrorToast(this, getString(R.string.com_gamota_error));
            return;
        }
        paid = true;
        if (SelriFen.getInstance().sdkCallback != null) {
            SelriFen.getInstance().sdkCallback.onPaymentSuccess(new GMOPaymentResult(packageItem, purchaseToken,
                    encryptedPreferences.getString("roleId", ""), encryptedPreferences.getString("serverId", "")),
                    packageItem);
        }
        // Finishing leads to onDestroy, which sees paid set to true and skips onClosePaymentView.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!paid && SelriFen.getInstance().sdkCallback != null) {
            SelriFen.getInstance().sdkCallback.onClosePaymentView();
        }
    }
}
