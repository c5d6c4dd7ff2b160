/*
 * Exercises the SDK's BrowserActivity and the login view's help sheet against the local ApiServer.
 * Most tests log in through GameTestBase, open the account browser from the SDK button, then act
 * on its WebView, drawer or dialogs. URLs are checked through Robolectric's shadow WebView, and
 * outcomes through the game's heard list and the session store. Navigation is driven by calling
 * the WebViewClient's shouldOverrideUrlLoading directly. idle() then runs whatever that posted to
 * the main looper.
 */
package com.selrifen.v5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.dravalix.GameTestBase;
import com.dravalix.PlatformInterface;
import com.selrifen.v5.model.DrawerItem;
import com.selrifen.v5.network.WebAppInterface;
import com.selrifen.v5.ui.*;

import java.io.InputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class BrowserTest extends GameTestBase {
    @Test
    public void sdkButtonOpensAccountBrowserWithFloatMenu() throws Exception {
        BrowserActivity b = account();
        assertEquals(b.getString(R.string.com_gamota_account), b.getSupportActionBar().getTitle());
        // The account page receives the stored access token as a query parameter.
        assertEquals(server.baseUrl() + "account?access_token=" + prefs("accessToken"), url(b));
        ListView list = drawer(b);
        // The drawer holds exactly three items in this order; index 1 opens top-up and index 2
        // starts logout.
        assertEquals(3, list.getCount());
        String[] names = {"Account", "Top up", "Logout"};
        for (int i = 0; i < 3; i++) assertEquals(names[i], ((DrawerItem) list.getItemAtPosition(i)).getItemName());
        shadowOf(list).performItemClick(1);
        // Fetching the top-up URL returns a page naming the stored user, which shows the server
        // resolved the token to this session.
        assertTrue(url(b).startsWith(server.baseUrl() + "topup?token="));
        assertTrue(fetch(url(b)).contains("Payment for " + prefs("userName")));
    }

    @Test
    public void drawerLogoutAsksThenLogsOut() {
        BrowserActivity b = account();
        // Logout from the drawer is not immediate: it shows a confirm dialog, which confirmLogout
        // accepts and checks.
        shadowOf(drawer(b)).performItemClick(2);
        confirmLogout(b);
    }

    @Test
    public void closeMenuItemAndBackKeyFinish() {
        BrowserActivity b = account();
        // Two exits are tested on separate BrowserActivity instances: the close menu item, then
        // the back key on a reopened one. onKeyDown must consume the back key by returning true.
        shadowOf(b).clickMenuItem(R.id.browser_menu_close);
        assertTrue(b.isFinishing());
        sdkButton(game).performClick();
        b = next(game, BrowserActivity.class);
        assertTrue(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(b.isFinishing());
    }

    @Test
    public void pageBridgeLogoutAsksThenLogsOut() {
        // The page bridge's logout is called directly. It posts to the UI thread, so idle() runs
        // it before the dialog is checked.
        BrowserActivity b = account();
        ((WebAppInterface) shadowOf(web(b)).getJavascriptInterface("Android")).logout();
        idle();
        confirmLogout(b);
    }

    @Test
    public void ssoRedirectLogsThatAccountIn() throws Exception {
        game = startGame();
        // Registers sso1 first; calling getResponseCode is what makes the request actually go out.
        // The sso endpoint then answers 302, and its Location is the address the browser would
        // follow.
        post("register", "username=sso1&password=pass1&email=s%40x.org").getResponseCode();
        HttpURLConnection sso = post("sso", "username=sso1&password=pass1");
        assertEquals(302, sso.getResponseCode());
        game.startActivity(new Intent(game, BrowserActivity.class).putExtra("title", "Account")
                .putExtra("url", server.baseUrl() + "account"));
        BrowserActivity b = next(game, BrowserActivity.class);
        // Passing that Location to the WebViewClient logs sso1 in without the login view. The SDK
        // stores the user name and closes the browser.
        navigate(b, sso.getHeaderField("Location"));
        await("SSO login", () -> !game.heard.isEmpty());
        assertTrue(game.heard.get(0).startsWith("LoginSuccess(,100001,100001,,"));
        assertTrue(SelriFen.getInstance().isUserLoggedIn());
        assertEquals("sso1", prefs("userName"));
        assertTrue(b.isFinishing());
    }

    @Test
    public void phoneUpdateWithRightSignIsStored() throws Exception {
        // The sign is the SHA-1 of "phone|salt". With the salt the SDK accepts, the phone is saved
        // under phonestr.
        assertEquals("0912345678", updatePhone("SIGN_SALT_PLACEHOLDER"));
    }

    @Test
    public void phoneUpdateWithWrongSignStoresNothing() throws Exception {
        // Any other salt gives a sign the SDK rejects, so phonestr stays empty, although the
        // browser still finishes.
        assertEquals("", updatePhone("other"));
    }

    @Test
    public void helpSheetDialsSupportOnceWithinASecond() {
        openLogin();
        help(R.id.com_gamota_action_call);
        Intent dial = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number is the support_phone from the config the server sent.
        assertEquals("tel:" + server.config().optString("support_phone"), dial.getDataString());
        // Reopening the sheet at once and tapping call again must start nothing, because only one
        // dial is allowed within a second.
        loginTab(login).findViewById(R.id.com_gamota_btn_support).performClick();
        click(R.id.com_gamota_action_call);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void helpWebsiteCarriesSessionAndRoleWhenLoggedIn() {
        logIn();
        // Stores role-7 and s-1 with names containing '&' and spaces. The support URL must
        // percent-encode these as %26 and %20.
        PlatformInterface.doIntoGameStaticstics();
        help(R.id.com_gamota_action_website);
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // No package is set: without a Custom Tabs provider installed, the link goes to any viewer
        // that handles it.
        assertNull(view.getPackage());
        assertEquals(server.baseUrl() + "support?api_key=" + prefs("accessToken")
                + "&role_id=role-7&role_name=Knight%20%26%20Squire&server_id=s-1&server_name=Server%20One", view.getDataString());
    }

    @Test
    public void helpWebsiteIsPlainWhenLoggedOut() {
        openLogin();
        help(R.id.com_gamota_action_website);
        // When logged out, the support URL carries no parameters.
        assertEquals(server.baseUrl() + "support", shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpWebsiteOpensInCustomTabsBrowser() {
        // Registers a browser that handles http VIEW intents and also offers a Custom Tabs
        // service. The help link must then target that package.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, view);
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        openLogin();
        help(R.id.com_gamota_action_website);
        Intent tab = shadowOf(login).getNextStartedActivity();
        assertEquals("org.example.browser", tab.getPackage());
        assertEquals(server.baseUrl() + "support", tab.getDataString());
    }

    /**
     * Also checks that the SDK button shows the account label once logged in.
     */
    private void logIn() {
        game = loggedInGame();
        assertEquals(View.VISIBLE, sdkButton(game).getVisibility());
        assertEquals(game.getString(R.string.com_gamota_account), sdkButton(game).getText().toString());
    }

    private BrowserActivity account() {
        logIn();
        sdkButton(game).performClick();
        return next(game, BrowserActivity.class);
    }

    /**
     * idleFor(2 s) runs delayed work and moves the clock past the one-second tap guard, so the
     * sheet is showing before the item is tapped.
     */
    private void help(int item) {
        loginTab(login).findViewById(R.id.com_gamota_btn_support).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(item);
    }

    /**
     * Finds the item by menu id in the latest dialog's grid rather than by position, and fails if
     * the sheet lacks it.
     */
    private void click(int item) {
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getCount(); i++)
            if (((MenuItem) grid.getItemAtPosition(i)).getItemId() == item) {
                grid.performItemClick(null, i, i);
                idle();
                return;
            }
        fail("no help item " + item);
    }

    /**
     * Accepting the dialog must notify the game, end the session, hide the SDK button and finish
     * the browser.
     */
    private void confirmLogout(BrowserActivity b) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(b.getString(R.string.com_gamota_logout_confirm),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(game.heard.contains("PlatformToGameLogoutNormal()"));
        assertFalse(SelriFen.getInstance().isUserLoggedIn());
        assertEquals(View.GONE, sdkButton(game).getVisibility());
        assertTrue(b.isFinishing());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String prefs(String key) {
        return SelriFen.sessionPreferences(game).getString(key, "");
    }

    /**
     * Opens the drawer without animation so its list is usable right away.
     */
    private static ListView drawer(BrowserActivity b) {
        ((DrawerLayout) b.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        return b.findViewById(R.id.left_drawer);
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.webView1);
    }

    private static String url(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /**
     * Calls the client's override hook directly, because the shadow WebView does not navigate by
     * itself.
     */
    private static void navigate(Activity a, String url) {
        shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url);
        idle();
    }

    private String updatePhone(String salt) throws Exception {
        BrowserActivity b = account();
        // Builds the fb<app id>:// update link that BrowserActivity intercepts, with phone
        // 0912345678 signed as sha1("0912345678|" + salt).
        navigate(b, "fb" + b.getString(R.string.facebook_app_id) + "://update?gmoSDKPhone=0912345678&gmoSDKSign="
                + sha1("0912345678|" + salt));
        assertTrue(b.isFinishing());
        return prefs("phonestr");
    }

    /**
     * Produces lower-case hex, two digits per byte, so a SHA-1 gives 40 characters.
     */
    private static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", x));
        return hex.toString();
    }

    /**
     * Reads the whole response body as UTF-8 and closes the stream when done.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
