/*
 * Opens the SDK's payment view through the game's doPay and checks what the game is told. Each
 * test logs in first. pay passes an order bundle to doPay and builds the PaymentActivity it
 * starts, and buy calls the page's "Android" JavaScript interface directly. A static switch in
 * BillingService decides whether a purchase counts as paid, and it is turned off after every test.
 */
package com.selrifen.v5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.*;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dravalix.GameTestBase;
import com.dravalix.PlatformInterface;
import com.selrifen.v5.libs.billing.BillingService;
import com.selrifen.v5.network.WebAppInterface;
import com.selrifen.v5.ui.PaymentActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PaymentTest extends GameTestBase {
    @Before
    public void logIn() {
        // The logged-in game has already heard one event, so any payment callback is its second.
        game = loggedInGame();
    }

    @After
    public void unpaid() {
        // The switch is static, so a paid state would otherwise carry into the next test.
        BillingService.setPaidForTesting(false);
    }

    @Test
    public void paidPurchaseReportsOrderAndCloses() throws Exception {
        PaymentActivity view = pay("order-1").get();
        String url = shadowOf(web(view)).getLastLoadedUrl();
        // The token in the middle varies, so only the start and the role and server query are
        // checked.
        assertTrue(url.startsWith(server.baseUrl() + "payment?token="));
        assertTrue(url.endsWith("&role_id=role-7&server_id=s-1"));
        String page = fetch(url);
        // The page fetched over HTTP must name the user saved in the session preferences.
        assertTrue(page.contains("Payment for " + SelriFen.sessionPreferences(game).getString("userName", "")));
        BillingService.setPaidForTesting(true);
        buy(view);
        assertTrue(game.heard.contains("doPayCallback(order-1)"));
        assertTrue(view.isFinishing());
    }

    @Test
    public void unpaidPurchaseKeepsViewOpenAndClosingReportsNoPayment() {
        ActivityController<PaymentActivity> view = pay("order-1");
        buy(view.get());
        assertFalse(view.get().isFinishing());
        // Closing without a payment adds nothing; the game still holds only its first event.
        view.pause().stop().destroy();
        assertEquals(1, game.heard.size());
    }

    @Test
    public void secondOrderBeforePaymentIsReported() {
        PaymentActivity first = pay("order-1").get();
        // A second doPay before buying means the purchase in the first view reports order-2, the
        // latest order.
        pay("order-2");
        BillingService.setPaidForTesting(true);
        buy(first);
        assertEquals("doPayCallback(order-2)", game.heard.get(1));
    }

    private ActivityController<PaymentActivity> pay(String order) {
        Bundle b = new Bundle();
        b.putString("ORDER_STRING", order);
        b.putFloat("MONEY", 0.99f);
        b.putString("PAY_ITEM_STRING", "com.game.pack1");
        b.putString("PAY_ITEM_NAME", "Pack 1");
        b.putInt("PAY_ITEM_NUM", 1);
        PlatformInterface.doPay(b);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup();
    }

    private static WebView web(PaymentActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Makes the call the page would make, then idles the main looper to run what it posted.
     */
    private static void buy(PaymentActivity a) {
        ((WebAppInterface) shadowOf(web(a)).getJavascriptInterface("Android")).inappBilling("com.game.pack1");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
