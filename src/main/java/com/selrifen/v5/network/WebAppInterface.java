/*
 * Exposes three page-callable methods that forward to a GMOWebAppCallback. WebView runs
 * @JavascriptInterface methods on a background thread, so each method hops to the activity's UI
 * thread with runOnUiThread before calling back.
 */
package com.selrifen.v5.network;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.selrifen.v5.GMOWebAppCallback;

/**
 * The "Android" JavaScript bridge of the SDK's web pages. A page calls it off the main thread;
 * the callback runs on it.
 */
public class WebAppInterface {
    private final Activity mActivity;
    private final GMOWebAppCallback mCallback;

    public WebAppInterface(Activity activity, GMOWebAppCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    @JavascriptInterface
    public void logout() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.onLogout();
            }
        });
    }

    /**
     * uri and appId are final so the Runnable can capture them; they are passed on unchanged.
     */
    @JavascriptInterface
    public void callbackURI(final String uri, final String appId) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.callbackURI(uri, appId);
            }
        });
    }

    @JavascriptInterface
    public void inappBilling(final String packageItem) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.onInappBilling(packageItem);
            }
        });
    }
}
