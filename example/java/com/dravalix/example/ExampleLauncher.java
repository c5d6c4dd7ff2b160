package com.dravalix.example;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.selrifen.v5.R;
import com.selrifen.v5.server.ApiServer;
import com.selrifen.v5.ui.LoginActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the stand-in API server on the SDK's API address and runs the example game under
 * Robolectric: the game loads the plug-in and asks for login, the login view opens, and the
 * player presses Play now. Run it with: mvn -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws InterruptedException {
        String api = RuntimeEnvironment.getApplication().getString(R.string.com_gamota_api_url);
        ApiServer server = new ApiServer(Uri.parse(api).getPort()).start();
        try {
            ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                    shadowOf(game).getNextStartedActivity()).setup().get();
            TabLayout tabs = login.findViewById(R.id.com_gamota_tabs);
            System.out.println("login view opened, tabs: " + tabs.getTabAt(0).getText() + " | " + tabs.getTabAt(1).getText());

            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            login.findViewById(R.id.com_gamota_btnPlay).performClick();
            System.out.println("pressed Play now");
            for (int i = 0; i < 500 && game.heard.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            server.stop();
        }
    }
}
