/*
 * An immutable record of one paid order. The constructor sets all four values, and it is the
 * object passed with a package id to GMOSDKCallback.onPaymentSuccess.
 */
package com.selrifen.v5.model;

/**
 * A paid order as the payment view knows it.
 */
public class GMOPaymentResult {
    private final String packageItem;
    private final String purchaseToken;
    private final String roleId;
    private final String serverId;

    /**
     * Arguments are stored as given, with no check for null.
     */
    public GMOPaymentResult(String packageItem, String purchaseToken, String roleId, String serverId) {
        this.packageItem = packageItem;
        this.purchaseToken = purchaseToken;
        this.roleId = roleId;
        this.serverId = serverId;
    }

    public String getPackageItem() {
        return packageItem;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getServerId() {
        return serverId;
    }
}
