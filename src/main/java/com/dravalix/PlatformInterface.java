/*
 * Process-wide static state joining game and platform. The game installs its Listener and current
 * role; PlatformInit installs the platform adapter. The game's requests (doLogin,
 * GameToPlatformLogout, doPay, doLevelChange, doIntoGameStaticstics) go to that adapter and do
 * nothing while it is null. The platform's reports (LoginSuccess, LoginCancelNormal,
 * doPayCallback, PlatformToGameLogoutNormal) go to the Listener and are dropped while it is null.
 * Every setter replaces the earlier value, so the most recent call wins, and no method
 * synchronizes.
 */
package com.dravalix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lanberix.funcell.common.sdk.api.IThirdPlatform;

/**
 * Static bridge between the game and the platform: the game asks the platform through the
 * forwarders and hears back through its Listener.
 */
public class PlatformInterface {

    /** What the platform reports to the game. */
    public interface Listener {
        void LoginSuccess(String account, String playerId, String playerName, String flag, String token);
        void LoginCancelNormal(int code);
        void doPayCallback(String order);
        void PlatformToGameLogoutNormal();
    }

    /**
     * Plain static slots; their getters return null or 0 until the setter has been called.
     */
    static private String engineName;
    static private int domainHost;
    static private Activity mActivity;
    /**
     * Target of every game-to-platform forwarder; a later PlatformInit replaces it, and subsequent
     * requests go to the new adapter.
     */
    static private IThirdPlatform mPlatform;
    static private FrameLayout mLayout;
    /**
     * Target of every platform-to-game report; set by setListener and never cleared here.
     */
    static private Listener mListener;

    /**
     * Role fields stay null, or 0 for level, until setRoleData runs.
     */
    static private String roleId;
    static private String roleName;
    static private int level;
    static private String gsId;
    static private String zoneName;

    static public void setEngineName(String name) {
        engineName = name;
    }

    static public String getEngineName() {
        return engineName;
    }

    static public void setDomainHost(int host) {
        domainHost = host;
    }

    static public int getDomainHost() {
        return domainHost;
    }

    /**
     * Stores all three references at once, replacing any earlier ones; nothing checks them for
     * null.
     */
    static public void PlatformInit(Activity activity, IThirdPlatform platform, FrameLayout layout) {
        mActivity = activity;
        mPlatform = platform;
        mLayout = layout;
    }

    static public void setListener(Listener listener) {
        mListener = listener;
    }

    /** The game's current role, read back by the platform. */
    static public void setRoleData(String id, String name, int roleLevel, String serverId, String serverName) {
        roleId = id;
        roleName = name;
        level = roleLevel;
        gsId = serverId;
        zoneName = serverName;
    }

    static public String GetRoleID() {
        return roleId;
    }

    static public String GetRoleName() {
        return roleName;
    }

    static public int GetLevel() {
        return level;
    }

    static public String getGsId() {
        return gsId;
    }

    static public String GetZoneName() {
        return zoneName;
    }

    /* the game asks the platform */
    static public void doLogin() {
        // Null check, not a queue: a request made before PlatformInit is lost and is not replayed
        // later.
        if (mPlatform != null) {
            mPlatform.doLogin();
        }
    }

    static public void GameToPlatformLogout() {
        if (mPlatform != null) {
            mPlatform.GameToPlatformLogout();
        }
    }

    static public void doPay(Bundle bundle) {
        if (mPlatform != null) {
            mPlatform.doPay(bundle);
        }
    }

    static public void doLevelChange() {
        if (mPlatform != null) {
            mPlatform.doLevelChange();
        }
    }

    static public void doIntoGameStaticstics() {
        if (mPlatform != null) {
            mPlatform.doIntoGameStaticstics();
        }
    }

    /* the platform reports to the game */
    static public void LoginSuccess(String account, String playerId, String playerName, String flag, String token) {
        // Reports that arrive before setListener are dropped the same way.
        if (mListener != null) {
            mListener.LoginSuccess(account, playerId, playerName, flag, token);
        }
    }

    static public void LoginCancelNormal(int code) {
        if (mListener != null) {
            mListener.LoginCancelNormal(code);
        }
    }

    static public void doPayCallback(String order) {
        if (mListener != null) {
            mListener.doPayCallback(order);
        }
    }

    static public void PlatformToGameLogoutNormal() {
        if (mListener != null) {
            mListener.PlatformToGameLogoutNormal();
        }
    }
}
