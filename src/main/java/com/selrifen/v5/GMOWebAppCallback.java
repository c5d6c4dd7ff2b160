package com.selrifen.v5;

/**
 * What a web page asks of the SDK through the "Android" JavaScript bridge.
 */
public interface GMOWebAppCallback {
    void onLogout();

    void callbackURI(String uri, String appId);

    void onInappBilling(String packageItem);
}
