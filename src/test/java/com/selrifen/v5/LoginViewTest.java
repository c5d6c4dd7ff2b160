/*
 * Each test opens the SDK's login activity from the game, works its views through the fragments
 * that hold them, and checks what the game heard, whether the SDK counts a user as logged in, and
 * what went into the shared preferences. Views are looked up afresh on every use through lv,
 * fragment and view, so lookups keep working after a recreate or a tab change. A sign-in screen
 * started for a result is built by hand from the intent the login activity started, and its result
 * is handed back with receiveResult. signInIntent carries that intent between those two steps, so
 * signIn or the consent lookup must run before finishSignIn.
 */
package com.selrifen.v5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.dravalix.GameTestBase;
import com.dravalix.PlatformInterface;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.libs.facebook.FacebookLoginActivity;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.ui.*;
import com.selrifen.v5.ui.fragment.*;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

/** The login view, driven as a user does, from the game's doLogin to what the game hears. */
public class LoginViewTest extends GameTestBase {
    /**
     * Read by the tests to see what the SDK stored: the cached session name, the quick-play
     * account name and the chosen language.
     */
    private static final GamotaPreferencesHelper PREFS = GamotaPreferencesHelper.getInstance();
    /**
     * The intent the login activity last started for a result; finishSignIn passes this same
     * intent to receiveResult, which uses it to find the request the result answers.
     */
    private Intent signInIntent;
    /**
     * The order is name, password, email: an index here is the field number that rule takes, and
     * typeRegister fills the fields from its values in this order.
     */
    private static final int[] REGISTER_FIELDS =
            {R.id.com_gamota_edit_username, R.id.com_gamota_editPassword, R.id.com_gamota_edit_email};

    // Account login

    @Test
    public void accountLoginLogsInStoresSessionAndShowsSdkButton() throws Exception {
        // The account is made straight on the server, not through the view, so only the login path
        // is exercised.
        createAccount("hoangminh", "secret123");
        openLogin();
        typeLogin("hoangminh", "secret123");
        // The first event the game hears must be this LoginSuccess, whose id and token loggedIn
        // matches against the stored session.
        var user = loggedIn(1);
        assertEquals("100001", user.getUserId());
        assertEquals("hoangminh", user.getUserName());
        assertEquals("hoangminh", PREFS.getCacheLoginSessionUsername());
        // On success the login activity finishes, a toast names the user, and the game shows the
        // SDK button labelled with the account string.
        assertTrue(login.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("hoangminh"));
        assertEquals(game.getString(R.string.com_gamota_account), sdkButton(game).getText().toString());
        assertEquals(View.VISIBLE, sdkButton(game).getVisibility());
    }

    @Test
    public void accountLoginErrors() throws Exception {
        createAccount("hoangminh", "secret123");
        openLogin();
        // Both fields are still empty, so the button starts disabled; it turns on only once the
        // name and the password each hold text.
        Button btn = lv(R.id.com_gamota_btnLogin);
        assertFalse(btn.isEnabled());
        EditText pass = lv(R.id.com_gamota_editPassword);
        ((EditText) lv(R.id.com_gamota_editLoginName)).setText("hoangminh");
        pass.setText("secret123");
        assertTrue(btn.isEnabled());
        pass.setText("");
        assertFalse("empty password: Login disabled", btn.isEnabled());

        // A wrong password reaches the server, and its message comes back in a dialog.
        typeLogin("hoangminh", "wrong-pass");
        awaitDialog("Wrong username or password");
        notLoggedIn();

        // The current network info is kept so it can be put back after the offline case.
        ConnectivityManager cm = login.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the SDK must show its no-connection dialog instead of logging
        // in.
        shadowOf(cm).setActiveNetworkInfo(null);
        typeLogin("hoangminh", "secret123");
        awaitDialog(login.getString(R.string.no_network_connection));
        // The wait gives a login sent by mistake time to land before notLoggedIn checks.
        settle();
        notLoggedIn();

        tap(lv(R.id.com_gamota_btnPlay)); // offline too; the next login is a normal one again
        // Back online, a wrong password must again be rejected with the server's message.
        shadowOf(cm).setActiveNetworkInfo(online);
        typeLogin("hoangminh", "wrong-pass");
        awaitDialog("Wrong username or password");
        notLoggedIn();
    }

    @Test
    public void accountLoginAfterRotation() throws Exception {
        createAccount("hoangminh", "secret123");
        game = startGame();
        // The activity is recreated, as on a rotation, before anything is typed; lv then finds the
        // new instance's views.
        login = Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().recreate().get();
        typeLogin("hoangminh", "secret123");
        assertEquals("hoangminh", loggedIn(1).getUserName());
    }

    // Register

    @Test
    public void registerFieldRulesSendNothing() {
        openLogin();
        registerTab();
        // Each call breaks one rule. The 5-letter "abcde" and the 17-letter "abcdefghijklmnopq"
        // both fail, while the 6-letter "abcdef" passes in every later call, so the name length is
        // tested on both sides. The 5-character "12345" fails where the 7-character "secret1"
        // passes.
        rule(0, R.string.username_characters, "abcde", "secret1", "a@m.example");
        rule(0, R.string.username_characters, "abcdefghijklmnopq", "secret1", "a@m.example");
        rule(1, R.string.password_characters, "abcdef", "12345", "a@m.example");
        rule(1, R.string.password_contain_white_space, "abcdef", "abc 1234", "a@m.example");
        rule(2, R.string.email_empty, "abcdef", "secret1", "");
        rule(2, R.string.email_invalid, "abcdef", "secret1", "not-an-email");
        // Waiting first gives a request sent by mistake time to open a dialog.
        settle();
        assertNull("nothing sent: no progress or error dialog", ShadowDialog.getLatestDialog());
        notLoggedIn();
    }

    /** Register with these values: only field `field` (name, password, email) gets an error: `error`. */
    private void rule(int field, int error, String... values) {
        RegisterFragment reg = fragment(RegisterFragment.class);
        // Errors left by the previous call are cleared, so each call sees only its own.
        for (int id : REGISTER_FIELDS) ((EditText) view(reg, id)).setError(null);
        typeRegister(values);
        // For rule(1, password_characters, ...), the password field must carry exactly that
        // string, while the name and email fields have no error.
        for (int i = 0; i < 3; i++) {
            CharSequence e = ((EditText) view(reg, REGISTER_FIELDS[i])).getError();
            // getError gives a CharSequence, so it is turned into a String before it is compared
            // with getString's result.
            assertEquals(i == field ? login.getString(error) : null, e == null ? null : e.toString());
        }
    }

    @Test
    public void registerCreatesAccountAndLogsIn() {
        openLogin();
        registerTab();
        typeRegister("newplayer1", "secret1", "newplayer1@mail.example");
        var user = loggedIn(1);
        assertEquals("100001", user.getUserId());
        assertEquals("newplayer1", user.getUserName());
        assertEquals("newplayer1@mail.example", user.getEmail());
    }

    @Test
    public void registerTakenNameShowsServerMessage() throws Exception {
        // The name is taken first, so registering it again must bring back the server's message.
        createAccount("newplayer1", "other99");
        openLogin();
        registerTab();
        typeRegister("newplayer1", "secret1", "newplayer1@mail.example");
        awaitDialog("Username already exists");
        notLoggedIn();
    }

    // Play now

    @Test
    public void playNowMakesQuickAccountThenReusesIt() {
        openLogin();
        var first = playNow(1);
        // The stored quick name is "quick" plus the account's user id.
        assertEquals("quick100001", PREFS.getQuickLoginUsername());

        // Between the two logins the game hears one more event, so the second LoginSuccess is its
        // third.
        PlatformInterface.GameToPlatformLogout();
        PlatformInterface.doLogin();
        login = next(game, LoginActivity.class);
        var second = playNow(3);
        // The same id shows that the stored quick account was reused.
        assertEquals(first.getUserId(), second.getUserId());
        assertEquals("quick100001", PREFS.getQuickLoginUsername());
    }

    @Test
    public void playNowDropsRejectedQuickAccountAndMakesNewOne() throws Exception {
        openLogin();
        var first = playNow(1);

        server.reset(); // the server forgets the quick account
        createAccount("someoneelse", "secret123");
        PlatformInterface.GameToPlatformLogout();
        // This time the view is opened through showLoginView rather than doLogin.
        SelriFen.getInstance().showLoginView();
        login = next(game, LoginActivity.class);
        var second = playNow(3);
        assertNotEquals(first.getUserId(), second.getUserId());
        // The stored name follows the new account: an id of 100002 would give "quick100002".
        assertEquals("quick" + second.getUserId(), PREFS.getQuickLoginUsername());
    }

    private GMOUserLoginResult playNow(int n) {
        tap(lv(R.id.com_gamota_btnPlay));
        return loggedIn(n);
    }

    // Facebook and Google

    @Test
    public void facebookLogin() {
        openLogin();
        FacebookLoginActivity fb = signIn(R.id.com_gamota_btn_fb, FacebookLoginActivity.class);
        // The test expects "fb_" plus the typed name, lower-cased and with the space removed:
        // "Minh Anh" gives "fb_minhanh".
        fb.nameField.setText("Minh Anh");
        finishSignIn(fb, fb.loginButton);
        assertEquals("fb_minhanh", loggedIn(1).getUserName());
    }

    @Test
    public void facebookCancelShowsToast() {
        openLogin();
        FacebookLoginActivity fb = signIn(R.id.com_gamota_btn_fb, FacebookLoginActivity.class);
        // Cancelling returns RESULT_CANCELED, and the view must show exactly the canceled message
        // as a toast.
        finishSignIn(fb, fb.cancelButton);
        assertEquals(login.getString(R.string.com_gamota_login_facebook_canceled), ShadowToast.getTextOfLatestToast());
        notLoggedIn();
    }

    @Test
    public void googleLogin() {
        openLogin();
        GoogleSignInActivity gg = signIn(R.id.com_gamota_btn_gg, GoogleSignInActivity.class);
        gg.emailField.setText("lan.pham@mail.example");
        finishSignIn(gg, gg.signInButton);
        var user = loggedIn(1);
        assertEquals("lan.pham@mail.example", user.getEmail());
        assertEquals("gg_lan.pham", user.getUserName());
    }

    @Test
    public void googleLoginAsksConsentThenLogsIn() {
        // With this mark, getToken throws UserRecoverableAuthException for this email, carrying
        // the consent screen's intent, which the login view must start.
        GoogleAuthUtil.requireConsentForTesting("lan.pham@mail.example");
        openLogin();
        GoogleSignInActivity gg = signIn(R.id.com_gamota_btn_gg, GoogleSignInActivity.class);
        gg.emailField.setText("lan.pham@mail.example");
        finishSignIn(gg, gg.signInButton);
        // Peeking leaves the intent queued; the wait ends once a started intent carries
        // EXTRA_CONSENT.
        await("consent screen", () -> {
            var next = shadowOf(login).peekNextStartedActivityForResult();
            return next != null && next.intent.hasExtra(GoogleSignInActivity.EXTRA_CONSENT);
        });
        // Taking the consent intent replaces signInIntent, so the consent result is matched to
        // this request.
        signInIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        GoogleSignInActivity consent = Robolectric.buildActivity(GoogleSignInActivity.class, signInIntent).setup().get();
        // Signing in on the consent screen clears the mark, so the token request that follows
        // succeeds.
        finishSignIn(consent, consent.signInButton);
        assertEquals("gg_lan.pham", loggedIn(1).getUserName());
    }

    // Language

    @Test
    public void languageSpinnerReopensLoginViewInEnglish() {
        openLogin();
        // The titles start in Vietnamese; the test expects the spinner's second entry to save
        // "en".
        assertEquals("Đăng nhập/Đăng ký", tabTitles());
        ((Spinner) lv(R.id.spinner)).setSelection(1);
        await("language saved", () -> PREFS.getLang().equals("en"));
        // Choosing a language finishes this activity, and the game starts a new one in English.
        assertTrue(login.isFinishing());
        login = next(game, LoginActivity.class);
        assertEquals("Login/Register", tabTitles());
    }

    // Forgot-password link

    @Test
    public void forgotPasswordOpensConfiguredPage() {
        openLogin();
        // The link opens the address the server's configuration gives, here a page on the test
        // server.
        assertEquals(server.baseUrl() + "forgot_password", forgotPasswordUrl());
    }

    @Test
    public void forgotPasswordFallsBackToBuiltInAddress() throws Exception {
        // An empty configured address makes the view fall back to its built-in one.
        server.config().put("support_forgot_password", "");
        openLogin();
        assertEquals("https://accounts.sdkvendor.example/forgot_password", forgotPasswordUrl());
    }

    // Age-18 warning

    @Test
    public void age18WarningShownWhenConfigEnablesIt() throws Exception {
        server.config().put("age_warning_status", true);
        openLogin();
        assertEquals(View.VISIBLE, lv(R.id.ln_com_gamota_logo_age18).getVisibility());
        assertEquals(server.config().getString("age_warning_message"),
                ((TextView) lv(R.id.tvWarningMessage)).getText().toString());
        // The image arrives after the view is shown, so the test waits for its drawable.
        await("age-18 image", () -> ((ImageView) lv(R.id.com_gamota_logo_age18)).getDrawable() != null);
    }

    @Test
    public void age18WarningHiddenByDefault() {
        openLogin();
        assertEquals(View.GONE, lv(R.id.ln_com_gamota_logo_age18).getVisibility());
    }

    private static void createAccount(String name, String password) throws Exception {
        String reply = new String(post("register", "username=" + name + "&password=" + password + "&email=" + name
                + "%40m.example").getInputStream().readAllBytes());
        assertTrue(reply.contains("\"status\":true"));
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        return fragment(login, type);
    }

    /**
     * Each call searches the current LoginFragment, so lookups still work after a recreate.
     */
    private <V extends View> V lv(int id) {
        return view(fragment(LoginFragment.class), id);
    }

    private TabLayout tabs() {
        return view(fragment(EntryFragment.class), R.id.com_gamota_tabs);
    }

    /**
     * Selecting the tab changes fragments through the main looper; idling it creates
     * RegisterFragment before anything looks for it.
     */
    private void registerTab() {
        tabs().getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast is unchecked: a view of another type fails with ClassCastException where the result
     * is used.
     */
    private static <V extends View> V view(Fragment f, int id) {
        return (V) f.getView().findViewById(id);
    }

    /** A tap more than the 1-second double-tap guard after the last one. */
    private static void tap(View v) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // performClick returns true only if a click listener ran, so a view with no listener fails
        // the test.
        assertTrue(v.performClick());
    }

    private void typeLogin(String name, String password) {
        ((EditText) lv(R.id.com_gamota_editLoginName)).setText(name);
        ((EditText) lv(R.id.com_gamota_editPassword)).setText(password);
        tap(lv(R.id.com_gamota_btnLogin));
    }

    private void typeRegister(String... values) {
        RegisterFragment reg = fragment(RegisterFragment.class);
        // values needs at least three entries in REGISTER_FIELDS order; with fewer, this throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 3; i++) ((EditText) view(reg, REGISTER_FIELDS[i])).setText(values[i]);
        tap(view(reg, R.id.com_gamota_btn_register));
    }

    /** Taps a sign-in button and runs the sign-in screen the login view started. */
    private <T extends Activity> T signIn(int buttonId, Class<T> type) {
        tap(lv(buttonId));
        // Takes the intent off the queue of activities started for a result and checks that it
        // names the expected screen.
        signInIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), signInIntent.getComponent().getClassName());
        return Robolectric.buildActivity(type, signInIntent).setup().get();
    }

    /** Presses the sign-in screen's button and hands its result back, as the real screen does. */
    private void finishSignIn(Activity screen, Button button) {
        button.performClick();
        // Robolectric does not pass a finished activity's result back by itself, so it is
        // delivered here, and the looper is idled to run what follows from it.
        shadowOf(login).receiveResult(signInIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game heard its n-th event, a LoginSuccess with the stored session's id and token. */
    private GMOUserLoginResult loggedIn(int n) {
        // Waits for at least n events, then checks the one at index n - 1: for id 100001 and token
        // T, it must read "LoginSuccess(,100001,100001,,T)".
        await("LoginSuccess", () -> game.heard.size() >= n);
        GMOUserLoginResult user = SelriFen.getInstance().getUserInfo();
        assertTrue(SelriFen.getInstance().isUserLoggedIn());
        assertEquals("LoginSuccess(," + user.getUserId() + "," + user.getUserId() + ",," + user.getAccessToken() + ")",
                game.heard.get(n - 1));
        return user;
    }

    private void notLoggedIn() {
        // The list is compared as text, so any heard event fails.
        assertEquals("[]", game.heard.toString());
        assertFalse(SelriFen.getInstance().isUserLoggedIn());
    }

    private static void awaitDialog(String message) {
        await("dialog: " + message, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog still showing counts; otherwise the text is null and the wait goes on.
            TextView text = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return text != null && message.equals(text.getText().toString());
        });
    }

    /** Time for a request that should not have been sent to show its effect. */
    private static void settle() {
        // Polls until 300 ms have passed by System.currentTimeMillis.
        long end = System.currentTimeMillis() + 300;
        await("300 ms", () -> System.currentTimeMillis() > end);
    }

    private String tabTitles() {
        // Joins the first two tab titles, e.g. "Login/Register".
        return tabs().getTabAt(0).getText() + "/" + tabs().getTabAt(1).getText();
    }

    private String forgotPasswordUrl() {
        tap(lv(R.id.tvForgotPassword));
        // The link must start BrowserActivity, and the address it opens is its "url" extra.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }
}
