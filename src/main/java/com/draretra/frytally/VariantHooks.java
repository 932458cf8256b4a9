/*
 * Supplies default store hooks: no extra setup or banner, text returned unchanged, external
 * payments allowed, and no custom payment panel, payment flow or recovery flow, each of which
 * returns false. Receipts pass straight through to ActivationClient.
 */
package com.draretra.frytally;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import java.util.function.BiConsumer;

import org.json.JSONObject;

/** Default implementations of the hooks that store variants replace. */
public final class VariantHooks {
    private VariantHooks() {}

    public static void attach(Context context) {
    }

    public static String text(String value) {
        return value;
    }

    public static boolean externalPayments() {
        return true;
    }

    public static boolean ready(boolean serverEnabled, boolean httpsConnection) {
        // Readiness requires both the server-side enable flag and an HTTPS connection.
        return serverEnabled && httpsConnection;
    }

    public static boolean paymentPanel(Activity activity, LinearLayout content,
            LicenseManager license, Runnable update) {
        return false;
    }

    public static boolean payment(Activity activity, LicenseManager license,
            BiConsumer<String, String> callback) {
        return false;
    }

    public static boolean recovery(Activity activity) {
        return false;
    }

    public static void banner(LinearLayout content) {
    }

    public static JSONObject receipt(ActivationClient client, String orderId, String token,
            String mime, byte[] payload) throws Exception {
        // Passes every argument through unchanged and lets any exception propagate.
        return client.receipt(orderId, token, mime, payload);
    }
}
