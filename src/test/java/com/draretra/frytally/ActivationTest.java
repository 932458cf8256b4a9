/*
 * Exercises MainActivity's account and activation screens end to end under Robolectric, against
 * the license API origin. The browser half of sign-in is played by fetching the opened link page
 * with an email query. signedIn is shared by tests that need a linked account: it starts the app,
 * chooses Free, visits the link page, then checks again and links. The remaining tests cover
 * cancelling and restarting sign-in, the plan list and a pending order with its saved bank QR, and
 * a stored payment reference being retried. They also cover recovery with accounts switched off,
 * and the pending-order check that runs when the app starts.
 */
package com.draretra.frytally;

import static com.draretra.frytally.Screens.shows;
import static com.draretra.frytally.Screens.tap;
import static com.draretra.frytally.Screens.toast;
import static com.draretra.frytally.start.Phone.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.draretra.frytally.start.Phone;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private static final String ORIGIN = "https://license-api.example";

    /** Starts sign-in and returns the link page that the app opened in the browser. */
    private static String startSignIn(Activity app) {
        // The tap must open the link page as an ACTION_VIEW intent; reading it consumes that
        // intent.
        tap(app, "Sign in / register with Google");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getData().toString();
    }

    private static void visit(String link, String email) throws Exception {
        // Fetching the page with an email is what completes sign-in; the page must confirm the
        // same address.
        try (InputStream page = new URL(link + "?email=" + email).openStream()) {
            assertTrue(new String(page.readAllBytes()).contains("Signed in as " + email));
        }
    }

    /**
     * Package-private and static so that other test classes can begin from a linked account.
     */
    static MainActivity signedIn() throws Exception {
        MainActivity app = start(MainActivity.class, true);
        tap(app, "Free");
        visit(startSignIn(app), "owner@example.com");
        tap(app, "Check again", "Link this account");
        return app;
    }

    @Test
    public void signInIsLinkedOnlyAfterTheLinkPageAndACancelledFlowEnds() throws Exception {
        MainActivity app = start(MainActivity.class, true);
        tap(app, "Free");
        startSignIn(app);
        tap(app, "Cancel sign-in", "Cancel sign-in");
        shows(app, "Sign in / register with Google");
        String link = startSignIn(app);
        // Before the link page has been visited, checking again leaves the flow saved and pending.
        tap(app, "Check again");
        shows(app, "Sign-in is saved.");
        visit(link, "owner@example.com");
        tap(app, "Check again");
        // After the visit, the email is shown for review, and nothing is linked until the next
        // tap.
        shows(app, "Link this Google account to this Android installation?\n\nowner@example.com");
        tap(app, "Link this account");
        shows(app, "Google account: owner@example.com");
        tap(app, "Restore Android purchase · free");
        // A linked free account has no paid purchase to restore.
        shows(app, "No paid Android purchase was found for this account.");
    }

    @Test
    public void thePlanScreenLoadsPlansAndAPurchaseStaysPendingWithItsBankQr() throws Exception {
        MainActivity app = signedIn();
        shows(app, "Standard · 6 counters · full price PHP 599");
        tap(app, "Get Basic · PHP 199");
        shows(app, "Pending owner review · payment is not yet verified");
        shows(app, "Amount due for this order: PHP 199");
        // Saving goes through a create-document request. The test registers an output stream for
        // the chosen URI and returns it as the result, so the bytes the app writes are captured.
        tap(app, "Save bank QR");
        Intent create = shadowOf(app).getNextStartedActivity();
        Uri file = Uri.parse("content://documents/qr.png");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(file, saved);
        shadowOf(app).receiveResult(create, Activity.RESULT_OK, new Intent().setData(file));
        toast("Bank QR saved.");
        // PNG data begins with the byte 0x89, so the saved QR is an image and not empty.
        assertEquals((byte) 0x89, saved.toByteArray()[0]);
        // The order is still pending review, so capacity stays at 1.
        assertEquals(1, new LicenseManager(app).capacity());
    }

    @Test
    public void aSavedPaymentReferenceIsSentAndShown() throws Exception {
        MainActivity app = signedIn();
        tap(app, "Get Basic · PHP 199");
        new LicenseManager(app).preparePayment("bank-ref-2041", "");
        tap(app, "Check again", "Retry saved payment reference", "Retry");
        shows(app, "Payment reference submitted: BANK-REF-2041");
    }

    @Test
    public void aSameRecoveryRequestIsRefused() throws Exception {
        // The property is cleared in finally, so a failure cannot leave accounts switched off for
        // later tests in the same JVM.
        System.setProperty("service.accounts", "off");
        try {
            MainActivity app = start(MainActivity.class, true);
            tap(app, "Free", "Recover same-phone purchase · free", "Request review");
            shows(app, "No purchase was found for this phone. A new phone needs its own purchase.");
        } finally {
            System.clearProperty("service.accounts");
        }
    }

    @Test
    public void thePendingActivationCheckAtStartRecordsTheOrdersState() throws Exception {
        Phone.prepare();
        LicenseManager license = new LicenseManager(org.robolectric.RuntimeEnvironment.getApplication());
        ActivationClient client = new ActivationClient(ORIGIN);
        // The order and its payment are sent through ActivationClient directly, bypassing the
        // screens, so the stored response still has a null payment_reference.
        license.record(client.create(license.prepare("purchase", 3)));
        client.payment(license.orderId(), license.authorization(), "{\"payment_reference\":\"REF-77\",\"payer_note\":\"\"}");
        assertEquals(JSONObject.NULL, new JSONObject(license.response()).get("payment_reference"));
        // Starting MainActivity runs the pending-order check, which records the server's state,
        // including the reference.
        start(MainActivity.class, true);
        assertEquals("REF-77", new JSONObject(license.response()).getString("payment_reference"));
    }
}
