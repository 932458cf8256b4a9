/*
 * Shared helpers that read the texts an activity shows, through Phone.texts, and tap labels in
 * order. shows polls until a text appears, and reports the whole screen and the latest toast when
 * it does not.
 */
package com.draretra.frytally;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.draretra.frytally.start.Phone;

import org.robolectric.shadows.ShadowToast;

/** Reads what the activities show, and taps through them. */
final class Screens {
    private Screens() {}

    /** Waits up to 10 s for the text to show. */
    static void shows(Activity activity, String text) {
        String screen = String.join("\n", Phone.texts(activity));
        // Up to 100 polls of 100 ms each give the 10 s limit. The texts are joined with newlines,
        // so an expected text may span several views.
        for (int i = 0; i < 100 && !screen.contains(text); i++) {
            Phone.settle(100);
            screen = String.join("\n", Phone.texts(activity));
        }
        assertTrue("Expected \"" + text + "\" in:\n" + screen + "\nToast: " + ShadowToast.getTextOfLatestToast(),
                screen.contains(text));
    }

    static void toast(String text) {
        // Only the latest toast is checked; earlier toasts are not seen.
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue("Toast: " + toast, toast != null && toast.contains(text));
    }

    /** The total shown right below a counter's title. */
    static String total(Activity activity, String title) {
        java.util.List<String> texts = Phone.texts(activity);
        // The loop stops one short of the end so that i + 1 is always valid. The first text that
        // starts with the title wins.
        for (int i = 0; i < texts.size() - 1; i++) if (texts.get(i).startsWith(title)) return texts.get(i + 1);
        throw new AssertionError("No counter " + title + " in " + texts);
    }

    static void tap(Activity activity, String... labels) {
        // Labels are tapped in the order given; each one must be present when its turn comes.
        for (String label : labels) Phone.tap(activity, label);
    }
}
