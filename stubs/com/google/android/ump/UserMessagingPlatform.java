package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the User Messaging Platform (not served here): one consent state per process; no
 * consent form is required, and the privacy options form closes at once.
 */
public final class UserMessagingPlatform {
    public interface FormDismissedListener {
        void dismissed(FormError error);
    }

    private static final ConsentInformation CONSENT = new ConsentInformation();

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, FormDismissedListener listener) {
        activity.runOnUiThread(() -> listener.dismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, FormDismissedListener listener) {
        activity.runOnUiThread(() -> listener.dismissed(null));
    }
}
