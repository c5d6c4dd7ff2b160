/*
 * A game activity that brings up the platform bridge and records what the platform reports back.
 * In onCreate the listener and role data go into PlatformInterface before
 * Funcell123PluginInterface.init runs and login is requested, so reports and role reads made from
 * then on find them set. Each Listener callback formats its arguments into one string and appends
 * it to heard, so the list keeps the order the reports arrived in. Each lifecycle, result, intent
 * and configuration callback runs the framework's own handling first, then passes the same
 * arguments to Funcell123PluginInterface.
 */
package com.dravalix.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.dravalix.Funcell123PluginInterface;
import com.dravalix.PlatformInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: a game's activity that loads the plug-in, forwards its lifecycle, hands the
 * platform its listener and role data, and asks for login.
 */
public class ExampleGameActivity extends Activity implements PlatformInterface.Listener {
    /** What the game has heard from the platform, in order. */
    public final List<String> heard = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        // Registered before init and login so a login result delivered during either call still
        // reaches this activity; PlatformInterface drops reports while no listener is set.
        PlatformInterface.setListener(this);
        // Stored statically in PlatformInterface and read back through its getters; later calls
        // replace all five values.
        PlatformInterface.setRoleData("role-7", "Knight & Squire", 12, "s-1", "Server One");
        Funcell123PluginInterface.init(this, "ExampleEngine");
        // PlatformInterface.doLogin does nothing unless a platform has been installed through
        // PlatformInit by this point.
        PlatformInterface.doLogin();
    }

    /**
     * Prints the event and appends it to heard; heard only ever grows.
     */
    private void hear(String event) {
        System.out.println("game heard: " + event);
        heard.add(event);
    }

    @Override
    public void LoginSuccess(String account, String playerId, String playerName, String flag, String token) {
        // The five values are joined with commas and no quoting, so a value containing a comma
        // cannot be told apart in the recorded string.
        hear("LoginSuccess(" + account + "," + playerId + "," + playerName + "," + flag + "," + token + ")");
    }

    @Override
    public void LoginCancelNormal(int code) {
        hear("LoginCancelNormal(" + code + ")");
    }

    @Override
    public void doPayCallback(String order) {
        hear("doPayCallback(" + order + ")");
    }

    @Override
    public void PlatformToGameLogoutNormal() {
        hear("PlatformToGameLogoutNormal()");
    }

    @Override
    protected void onStart() {
        // Every override below follows the same order: super first, then the plug-in with
        // identical arguments.
        super.onStart();
        Funcell123PluginInterface.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Funcell123PluginInterface.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Funcell123PluginInterface.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Funcell123PluginInterface.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Funcell123PluginInterface.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Funcell123PluginInterface.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Funcell123PluginInterface.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Funcell123PluginInterface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Funcell123PluginInterface.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Funcell123PluginInterface.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Funcell123PluginInterface.onNewIntent(intent);
    }
}
