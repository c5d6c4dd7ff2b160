package com.dravalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dravalix.example.ExampleGameActivity;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.server.ApiServer;
import com.selrifen.v5.ui.LoginActivity;
import com.selrifen.v5.ui.fragment.LoginFragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The stand-in server on the SDK's API address, and the game's activity that loads the plug-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected static ApiServer server;

    @Before
    public void startServer() {
        if (server == null) {
            String api = RuntimeEnvironment.getApplication().getString(R.string.com_gamota_api_url);
            server = new ApiServer(Uri.parse(api).getPort()).start();
        }
        server.reset();
    }

    /** The game starts, loads the plug-in and asks for login; the SDK config has arrived. */
    protected ExampleGameActivity startGame() {
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        await("config", () -> !GamotaPreferencesHelper.getInstance().getSupportPhone().isEmpty());
        return game;
    }

    /** The game and the login view that openLogin() ran, or the login view that loggedInGame() used. */
    protected ExampleGameActivity game;
    protected LoginActivity login;

    /** The game starts and asks for login; the login view it opened runs. */
    protected void openLogin() {
        game = startGame();
        login = next(game, LoginActivity.class);
    }

    /** The game, logged in through the login view's Play now button. */
    protected ExampleGameActivity loggedInGame() {
        ExampleGameActivity game = startGame();
        login = next(game, LoginActivity.class);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // past the screens' 1 s tap guard
        loginTab(login).findViewById(R.id.com_gamota_btnPlay).performClick();
        await("login", () -> !game.heard.isEmpty());
        return game;
    }

    /** The Login tab's own view (ids repeat across the two tabs). */
    protected static View loginTab(LoginActivity login) {
        return fragment(login, LoginFragment.class).getView();
    }

    /** The login view's fragment of this type: its EntryFragment, or one of that one's pages. */
    protected static <T extends Fragment> T fragment(LoginActivity login, Class<T> type) {
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            for (Fragment page : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(page)) return type.cast(page);
            }
        }
        throw new AssertionError(type);
    }

    /** SelriFen's SDK button, the last view added over the game's content. */
    protected static Button sdkButton(Activity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        return (Button) content.getChildAt(content.getChildCount() - 1);
    }

    /** The activity that `from` started last, run as a user sees it. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A form POST to the stand-in server, redirects not followed. */
    protected static HttpURLConnection post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return c;
    }

    protected static void await(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
