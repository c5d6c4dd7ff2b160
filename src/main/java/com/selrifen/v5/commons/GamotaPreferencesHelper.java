/*
 * A singleton over one private SharedPreferences file. init must run before any other method,
 * because prefs stays null until then. Values are strings; a missing key reads as "", except the
 * language, which defaults to "vi". The server config is stored as a single JSON string and parsed
 * again on every config getter, so a missing config or one that fails to parse gives "" or false
 * from them. Writes use apply, so they are asynchronous.
 */
package com.selrifen.v5.commons;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The SDK's plain settings: the SDK config from the server, the language, the cached login name,
 * the quick-login account and this device's id.
 */
public class GamotaPreferencesHelper {
    /**
     * Created eagerly; init fills in its storage.
     */
    private static final GamotaPreferencesHelper INSTANCE = new GamotaPreferencesHelper();
    private SharedPreferences prefs;

    public static GamotaPreferencesHelper getInstance() {
        return INSTANCE;
    }

    public GamotaPreferencesHelper init(Context context) {
        // Uses the application context, so the helper does not keep the activity alive; calling
        // init again just reopens the same file.
        prefs = context.getApplicationContext().getSharedPreferences("gamota_sdk", Context.MODE_PRIVATE);
        return this;
    }

    private String get(String key) {
        // A value stored as "" and a key never set read the same.
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void clear(String key) {
        prefs.edit().remove(key).apply();
    }

    /* the SDK config, as the server sends it */
    public void setConfig(String json) {
        put("config", json);
    }

    private JSONObject config() {
        try {
            // "{}" is used when no config has been stored yet. Stored text that fails to parse
            // also falls back to an empty object.
            return new JSONObject(prefs.getString("config", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getFloatMenuJsonString() {
        // optString gives "" for a missing key; optBoolean below gives false.
        return config().optString("float_menu");
    }

    public String getSupportPhone() {
        return config().optString("support_phone");
    }

    public String getSupportWebsite() {
        return config().optString("support_website");
    }

    public String getSupportFbGroup() {
        return config().optString("support_fb_group");
    }

    public String getSupportFanpage() {
        return config().optString("support_fanpage");
    }

    public String getSupportMessenger() {
        return config().optString("support_messenger");
    }

    public String getSupportForgotPassword() {
        return config().optString("support_forgot_password");
    }

    public boolean getAgeWarningStatus() {
        return config().optBoolean("age_warning_status");
    }

    public String getAgeWarningMessage() {
        return config().optString("age_warning_message");
    }

    public String getAgeWarningImage() {
        return config().optString("age_warning_image");
    }

    public String getGoogleAdvertising() {
        return get("googleAdvertising");
    }

    /* the language of the SDK's screens: "vi" (the default) or "en" */
    public String getLang() {
        // setLang does not check its argument, so whatever string was last stored is returned.
        return prefs.getString("lang", "vi");
    }

    public void setLang(String lang) {
        put("lang", lang);
    }

    /* the last account login, shown again in the login form */
    public String getCacheLoginSessionUsername() {
        return get("cacheLoginSessionUsername");
    }

    public void setCacheLoginSessionUsername(String userName) {
        put("cacheLoginSessionUsername", userName);
    }

    public void clearCacheLoginSessionUsername() {
        clear("cacheLoginSessionUsername");
    }

    public void setCacheLoginSessionUserID(String userId) {
        put("cacheLoginSessionUserID", userId);
    }

    /* the quick-login account of this device; the password is kept Base64-encoded */
    public String getQuickLoginUsername() {
        return get("quickLoginUsername");
    }

    public void setQuickLoginUsername(String userName) {
        put("quickLoginUsername", userName);
    }

    public void clearQuickLoginUsername() {
        clear("quickLoginUsername");
    }

    public String getQuickLoginPassword() {
        return get("quickLoginPassword");
    }

    /**
     * Stored as given; any Base64 encoding is up to the caller.
     */
    public void setQuickLoginPassword(String password) {
        put("quickLoginPassword", password);
    }

    public void clearQuickLoginPassword() {
        clear("quickLoginPassword");
    }

    public void clearForceUpdateInfoQuickLogin() {
        clear("forceUpdateInfoQuickLogin");
    }

    /** This device's id, made once; the server keeps one quick account per device id. */
    public String getGmoDeviceId() {
        // An empty value means no id has been made yet, or it was cleared. A random UUID is then
        // generated and stored, so later calls return that same id until clearGmoDeviceId runs.
        String id = get("gmoDeviceId");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            put("gmoDeviceId", id);
        }
        return id;
    }

    public void clearGmoDeviceId() {
        clear("gmoDeviceId");
    }
}
