/*
 * Drives the plug-in through ExampleGameActivity against the local ApiServer, checking what
 * reaches the SDK and the game. The tests read the game's heard list of platform-to-game call
 * strings. They also read SelriFen's singleton state, ThirdStats counters and the session store.
 * SelriFen and the plug-in's static fields outlive a single activity, so a later startGame in the
 * same test sees the session an earlier one left. Several tests rely on this.
 */
package com.dravalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;

import com.dravalix.example.ExampleGameActivity;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.lanberix.funcell.sdk.push.api.ThirdPush;
import com.lanberix.funcell.sdk.takingdata.api.ThirdStats;
import com.lanberix.funcell.sdk.yuenan.api.ThirdSdk;
import com.selrifen.v5.R;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.ui.LoginActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** The plug-in as the game's activity loads and drives it. */
public class PluginTest extends GameTestBase {

    @Test
    public void initLoadsThePlatformAndTheEnabledModules() {
        // Counts are compared as a difference because ThirdStats is static and other tests in the
        // run also start sessions.
        int sessions = ThirdStats.getSessionCount();
        ExampleGameActivity game = startGame();
        assertEquals("ExampleEngine", PlatformInterface.getEngineName());
        assertEquals(14, PlatformInterface.getDomainHost());
        assertNotNull(SelriFen.getInstance().sdkCallback);
        // the game's doLogin went through PlatformInterface to ThirdSdk, which opened the login view
        assertEquals(LoginActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // funcellconfig.xml enables all three modules
        assertEquals(sessions + 1, ThirdStats.getSessionCount());
        // The crash module is detected by the class name of the installed default
        // uncaught-exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().contains("ThirdCrash"));
        // The push module shows its presence as a notification channel registered with the system.
        assertNotNull(game.getSystemService(NotificationManager.class).getNotificationChannel(ThirdPush.CHANNEL_ID));
    }

    @Test
    public void lifecycleReachesThePluginOnlyAfterInit() throws Exception {
        ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        long foreground = ThirdStats.getForegroundMillis();
        // Advancing the Robolectric clock by 3 s before pause must add at least 3000 ms of
        // foreground time, which shows that onPause reached ThirdStats.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        controller.pause();
        assertTrue(ThirdStats.getForegroundMillis() - foreground >= 3000);

        // Reflection clears the static thirdSdk field, as if init had never run. onDestroy must
        // then leave the SDK callback in place.
        Field thirdSdk = Funcell123PluginInterface.class.getDeclaredField("thirdSdk");
        thirdSdk.setAccessible(true);
        Object loaded = thirdSdk.get(null);
        thirdSdk.set(null, null);
        Funcell123PluginInterface.onDestroy();
        assertNotNull("no init, no effect", SelriFen.getInstance().sdkCallback);

        // Restoring the loaded instance lets the real destroy reach SelriFen, which clears
        // sdkCallback.
        thirdSdk.set(null, loaded);
        controller.stop().destroy();
        assertNull("onDestroy ends the SDK", SelriFen.getInstance().sdkCallback);
    }

    @Test
    public void loginKeptSessionAndLogout() {
        ExampleGameActivity game = loggedInGame();
        GMOUserLoginResult user = SelriFen.getInstance().getUserInfo();
        // The expected entry is built from the logged-in user. For example, id 100001 and token t
        // give LoginSuccess(,100001,100001,,t).
        String success = "LoginSuccess(," + user.getUserId() + "," + user.getUserId() + ",," + user.getAccessToken() + ")";
        assertEquals(success, game.heard.get(0));
        assertEquals(View.VISIBLE, sdkButton(game).getVisibility());

        // the game starts again: the kept session is reported at once, with no login view
        ExampleGameActivity again = startGame();
        // The second game gets the kept session reported at once: the same first entry, with no
        // LoginActivity started.
        assertEquals(success, again.heard.get(0));
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(View.VISIBLE, sdkButton(again).getVisibility());

        // Logout goes from the game to the platform. The platform answers with
        // PlatformToGameLogoutNormal, ends the session and hides the SDK button.
        PlatformInterface.GameToPlatformLogout();
        assertEquals("PlatformToGameLogoutNormal()", again.heard.get(1));
        assertFalse(SelriFen.getInstance().isUserLoggedIn());
        assertEquals(View.GONE, sdkButton(again).getVisibility());
    }

    @Test
    public void aSessionNotKeptIsDroppedAtConfigure() {
        loggedInGame();
        // With keeping disabled, the next start drops the session, so the game hears nothing and
        // the login view opens again.
        SelriFen.getInstance().setKeepLoginSession(false);
        ExampleGameActivity again = startGame();
        assertTrue(again.heard.isEmpty());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closingTheLoginViewCancelsOnlyWhenLoggedOut() {
        ExampleGameActivity game = startGame();
        LoginActivity login = next(game, LoginActivity.class);
        // Closing the view while logged out finishes it and reports a cancel carrying 1.
        login.findViewById(R.id.com_gamota_btn_close).performClick();
        assertTrue(login.isFinishing());
        assertEquals("[LoginCancelNormal(1)]", game.heard.toString());

        // Once logged in, reopening and closing the login view must add nothing after the single
        // LoginSuccess entry.
        ExampleGameActivity player = loggedInGame();
        SelriFen.getInstance().showLoginView();
        next(player, LoginActivity.class).findViewById(R.id.com_gamota_btn_close).performClick();
        assertEquals(1, player.heard.size());
    }

    @Test
    public void levelAndRoleReachTheSdk() {
        loggedInGame();
        PlatformInterface.doLevelChange();
        // Events reach the server asynchronously through saveEventTracking, so the test polls. In
        // each recorded event, index 1 holds the level and index 2 the user name.
        await("level event", () -> server.events().stream().anyMatch(e -> e[0].equals("level_up")));
        String[] event = server.events().stream().filter(e -> e[0].equals("level_up")).findFirst().get();
        assertEquals("12", event[1]);
        assertEquals(SelriFen.getInstance().getUserInfo().getUserName(), event[2]);

        PlatformInterface.doIntoGameStaticstics();
        // doIntoGameStaticstics writes role and server into the session store. The '&' and spaces
        // are checked raw here; BrowserTest checks their encoded form in the support link.
        EncryptedPreferences prefs = SelriFen.sessionPreferences(RuntimeEnvironment.getApplication());
        assertEquals("Knight & Squire", prefs.getString("roleName", ""));
        assertEquals("role-7", prefs.getString("roleId", ""));
        assertEquals("Server One", prefs.getString("serverName", ""));
        assertEquals("s-1", prefs.getString("serverId", ""));
    }

    @Test
    public void platformFacts() {
        // ThirdSdk is built directly on a started game so its fixed platform answers can be
        // checked, including 0 from exitGame.
        ThirdSdk sdk = new ThirdSdk(startGame());
        assertEquals("yuenan", sdk.getPlatFormName());
        assertEquals(0, sdk.getPlatFormId());
        assertNull(sdk.getDownloadUrl());
        assertEquals(0, sdk.exitGame());
    }
}
