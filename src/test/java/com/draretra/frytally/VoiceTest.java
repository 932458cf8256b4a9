/*
 * Robolectric tests of the voice features: each starts an activity, drives it with tap and with
 * text set on views that Phone.find returns, feeds phrases through say, and checks shown text, a
 * toast or stored triggers. Within a test the steps run in order on one activity, and each say
 * follows the tap that starts listening or recording.
 */
package com.draretra.frytally;

import static com.draretra.frytally.Screens.shows;
import static com.draretra.frytally.Screens.tap;
import static com.draretra.frytally.Screens.toast;
import static com.draretra.frytally.start.Phone.say;
import static com.draretra.frytally.start.Phone.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.draretra.frytally.start.Phone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    @Test
    public void aSpokenTriggerAddsItsCountersStep() throws Exception {
        MainActivity app = start(MainActivity.class, true);
        tap(app, "Set up ↗");
        ((TextView) Phone.find(app, "1")).setText("2");
        ((TextView) Phone.find(app, "Trigger word or phrase")).setText("fries");
        tap(app, "Save & return", "Start listening for all On counters");
        // Said twice, the trigger gives 2 tallies, and with the field that showed 1 set to 2 the
        // expected line reads 2 per tally.
        say("fries fries");
        shows(app, "2 tallies · 2 per tally");
        shows(app, "“fries fries” · Continuous speech ended");
    }

    @Test
    public void anOffCountersWordIsReportedAsIgnored() throws Exception {
        ReviewerDemoActivity demo = start(ReviewerDemoActivity.class, true);
        TextView heard = (TextView) Phone.find(demo, "Waiting for words…");
        List<String> rows = new ArrayList<>();
        // Keeps every text the heard line takes, so the check can find a row that a later update
        // replaced.
        heard.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable text) { rows.add(text.toString()); }
        });
        tap(demo, "On", "Start listening for all On counters");
        say("one two");
        // The collected rows are the failure message, so a miss shows every text that appeared.
        assertTrue(rows.toString(), rows.contains("“one” · 0 tallies saved · 1 off ignored"));
        assertEquals("1", Screens.total(demo, "Demo 1 - say one"));
        assertEquals("3", Screens.total(demo, "Demo 2 - say two"));
    }

    @Test
    public void recordedWordsAreTickedAndSavedAsTriggers() throws Exception {
        MainActivity app = start(MainActivity.class, true);
        tap(app, "Set up ↗", "Record trigger words");
        say("ketchup");
        tap(app, "Stop & review", "Save trigger ketchup", "Save & return");
        // Reads the counters through a new TallyStore, so the trigger is checked as stored rather
        // than as shown.
        assertTrue(new TallyStore(app, new LicenseManager(app)).counters().get(0).triggers.contains("ketchup"));
    }

    @Test
    public void aHeardPhraseIsSavedAsATrigger() throws Exception {
        MainActivity app = start(MainActivity.class, true);
        tap(app, "Set up ↗");
        ((TextView) Phone.find(app, "Trigger word or phrase")).setText("gravy boat");
        tap(app, "Save & return", "Start listening for all On counters");
        // This phrase is not yet a trigger; once saved from the review it joins gravy boat, so
        // saying both later gives 2 tallies at 1 each.
        say("mashed potato");
        tap(app, "Review and save heard trigger", "Save");
        toast("Trigger saved to Counter 1.");
        tap(app, "Start listening for all On counters");
        say("mashed potato gravy boat");
        shows(app, "2 tallies · 1 per tally");
    }

    @Test
    public void aFailingStartIsExplainedInVoiceDetails() throws Exception {
        MainActivity app = start(MainActivity.class, true);
        tap(app, "Set up ↗");
        ((TextView) Phone.find(app, "Trigger word or phrase")).setText("fries");
        tap(app, "Save & return");
        // The assertion fails if speech-pack already exists, since createNewFile then returns
        // false; the file it makes is empty.
        assertTrue(new File(app.getFilesDir(), "speech-pack").createNewFile());
        tap(app, "Start listening for all On counters");
        shows(app, "Voice error · open More → Voice details");
        tap(app, "⋮", "Voice details");
        shows(app, "Step: Preparing speech files");
    }
}
