/*
 * Operations a platform adapter must provide. PlatformInterface calls five of them: doLogin,
 * GameToPlatformLogout, doPay, doLevelChange and doIntoGameStaticstics. The on* methods have the
 * same names and parameters as the Activity lifecycle, result, intent and configuration callbacks.
 * An implementation must supply every method, even those it has no use for.
 */
package com.lanberix.funcell.common.sdk.api;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * What the game's side asks of a third-party platform adapter.
 */
public interface IThirdPlatform {
    void doInit();
    void doSdkStatistics();
    void doSdkNotifyZone();
    void doLevelChange();
    void doActivateStaticstics();
    void doIntoGameStaticstics();
    void doLogin();
    void doRegister();
    void GameToPlatformLogout();
    void doBBS();
    void doFeedback();
    void doPay(Bundle bundle);
    /**
     * Takes a numeric flag and a message, as doCenter also does.
     */
    void doSdkOther(int flag, String msg);
    void doCenter(int flag, String msg);
    int exitGame();
    String getPlatFormName();
    int getPlatFormId();
    String getDownloadUrl();
    void onStart();
    void onRestart();
    void onSaveInstanceState(Bundle bundle);
    void onNewIntent(Intent intent);
    void onResume();
    void onPause();
    void onStop();
    void onBackPressed();
    void onDestroy();
    void onConfigurationChanged(Configuration configuration);
    void TotalUI(String str);
    void showLogo();
    void startCopyFiles();
    void doAntiAddictionQuery(String uid, String accesstoken);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void doFacebookShare(String title, String subtitle, String description, String image, String url);
    /**
     * Same parameter shape as Activity.onRequestPermissionsResult.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
