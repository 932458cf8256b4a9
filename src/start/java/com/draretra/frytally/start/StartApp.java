/*
 * Runs one activity under Robolectric as a scripted phone session, driven entirely by system
 * properties. The steps in start.steps are split on "|" and dispatched by prefix. Anything without
 * a known prefix is a tap by label. After every step, the next started activity is read and
 * reported, and the latest https link it carries is remembered, so that a later browse step can
 * fetch that page with an email query. At the end, the texts on screen, the latest toast and the
 * screenshot path are printed.
 */
package com.draretra.frytally.start;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches an activity as a phone would, runs the steps given in
 * start.steps (taps by label, "type:label=text" into a field, "say:words" into the microphone, "browse:email" to sign in on a link
 * page the app opened), then prints the texts on screen and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "MainActivity");
        // The activity name is resolved inside the app package. asSubclass throws
        // ClassCastException for a class that is not an Activity.
        Activity activity = Phone.start(Class.forName("com.draretra.frytally." + name).asSubclass(Activity.class), true);
        // Holds the last https link the app opened. Only browse steps read it.
        String opened = "";
        // An empty property splits into one blank step, which the next line skips.
        for (String step : System.getProperty("start.steps", "").split("\\|")) {
            if (step.isBlank()) continue;
            System.out.println("> " + step);
            if (step.startsWith("say:")) {
                Phone.say(step.substring(4));
            } else if (step.startsWith("type:")) {
                // A split limit of 2 keeps later "=" signs in the text: "type:Note=a=b" puts "a=b"
                // into the field labelled "Note".
                String[] field = step.substring(5).split("=", 2);
                ((TextView) Phone.find(activity, field[0])).setText(field[1]);
            } else if (step.startsWith("browse:")) {
                try (InputStream page = new URL(opened + "?email=" + step.substring(7)).openStream()) {
                    System.out.println(new String(page.readAllBytes()));
                }
            } else {
                // Only taps are followed by a settle of 1500 ms. Say, type and browse steps go
                // straight on to the intent check.
                Phone.tap(activity, step);
                Phone.settle(1500);
            }
            // Reading the next started activity consumes it, so each launch is reported only once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("Opened: " + next.getAction() + " " + (next.getData() != null ? next.getData() : next.getComponent()));
                Uri link = next.getData();
                // Only https data links replace the remembered page; other intents are printed and
                // ignored.
                if (link != null && "https".equals(link.getScheme())) opened = link.toString();
            }
        }
        System.out.println("---- " + name + " on screen ----");
        for (String text : Phone.texts(activity)) System.out.println(text);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // The file is named after the activity, under start.dir or target/screens by default.
        File shot = new File(System.getProperty("start.dir", "target/screens"), name + ".png");
        Phone.screenshot(activity, shot);
        System.out.println("Screenshot: " + shot);
    }
}
