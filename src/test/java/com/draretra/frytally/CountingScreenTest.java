/*
 * Covers the main counting screen: the startup animation and first workspace, the startup details
 * shown when the store cannot open, and offline counting against the free allowance. It also
 * covers counter capacity and switches, renaming, counter setup with a trigger phrase, and reset
 * with undo and archived sessions. The last tests cover sharing and exporting the count log, and
 * the about and voice screens. Fields are found by their current text or hint and then typed into,
 * the same way the start command does it.
 */
package com.draretra.frytally;

import static com.draretra.frytally.Screens.shows;
import static com.draretra.frytally.Screens.tap;
import static com.draretra.frytally.Screens.toast;
import static com.draretra.frytally.start.Phone.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draretra.frytally.start.Phone;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountingScreenTest {
    @Test
    public void startShowsTheCeremonyThenTheWorkspaceWithCounterOneAndTheBrand() throws Exception {
        Phone.prepare();
        // The activity is built without Phone.start so that the first frame can be inspected while
        // the StartupAnimation is still the topmost child of the content view.
        ViewGroup opening = (ViewGroup) Robolectric.buildActivity(MainActivity.class).setup().get()
                .getWindow().getDecorView().findViewById(android.R.id.content);
        assertTrue(opening.getChildAt(opening.getChildCount() - 1) instanceof StartupAnimation);
        MainActivity app = start(MainActivity.class, true);
        shows(app, "Counter 1");
        shows(app, "My counters");
        shows(app, "[Draretra]");
        shows(app, "Sample banner ad");
    }

    @Test
    public void aStoreThatCannotOpenShowsStartupDetails() throws Exception {
        // A database stamped with version 9 makes the store fail to open, which leads to the
        // startup details screen.
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("tally.db"), null);
        newer.setVersion(9);
        newer.close();
        MainActivity app = start(MainActivity.class, false);
        shows(app, "Startup details");
        shows(app, "Step: Opening saved counts");
    }

    @Test
    public void plusAndMinusCountOfflineAgainstTheFreeAllowanceUntilOnline() throws Exception {
        // The phone starts without validated network, so tallies draw on the offline allowance of
        // 100 until Phone.online switches the status to unlimited.
        MainActivity app = start(MainActivity.class, false);
        tap(app, "+ 1", "+ 1", "− 1");
        shows(app, "2 tallies · 1 per tally");
        shows(app, "Free · 98 offline tallies left · Reset for 100");
        Phone.online();
        shows(app, "Free · online unlimited");
    }

    @Test
    public void countersSwitchOffRenameTheWorkspaceAndStopAtThePlanCapacity() throws Exception {
        MainActivity app = start(MainActivity.class, true);
        tap(app, "+ Add counter");
        // The free plan allows one counter, so adding a second is refused with a toast.
        toast("Your plan supports 1 counters");
        // Switching the only counter off leaves it listed but counts 0 counters on.
        tap(app, "On");
        shows(app, "1 counters · 0 on");
        tap(app, "Edit workspace title: My counters");
        ((TextView) Phone.find(app, "My counters")).setText("Lot 7");
        tap(app, "Save");
        shows(app, "Lot 7");
    }

    @Test
    public void setupSavesTitleQuantityAndTypedTrigger() throws Exception {
        MainActivity app = start(MainActivity.class, true);
        tap(app, "Set up ↗");
        ((TextView) Phone.find(app, "Counter 1")).setText("Fries");
        ((TextView) Phone.find(app, "1")).setText("5");
        ((TextView) Phone.find(app, "Trigger word or phrase")).setText("large fries");
        // The plus button's label follows the saved quantity, so "+ 5" only exists after Save &
        // return.
        tap(app, "Add & save trigger", "Save & return", "+ 5");
        shows(app, "Fries");
        shows(app, "1 tallies · 5 per tally");
        // A fresh TallyStore reads the trigger back, proving it was persisted and not just shown.
        assertTrue(new TallyStore(app, new LicenseManager(app)).counters().get(0).triggers.contains("large fries"));
    }

    @Test
    public void resetMovesTalliesToArchivedCountsAndUndoReverses() throws Exception {
        MainActivity app = start(MainActivity.class, true);
        // Undo reverses the second add, leaving 1 tally.
        tap(app, "+ 1", "+ 1", "⋮", "Undo last change");
        shows(app, "1 tallies · 1 per tally");
        // Reset moves that 1 tally into an archived session and leaves the counter at 0.
        tap(app, "Reset", "All counters", "Reset");
        shows(app, "0 tallies · 1 per tally");
        tap(app, "⋮", "Saved counts", "Archived counts");
        shows(app, "Session 2 · 1");
    }

    @Test
    public void shareAndExportTheCountLog() throws Exception {
        MainActivity app = start(MainActivity.class, true);
        tap(app, "+ 1", "⋮", "Share count");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Sharing goes through a chooser; the count text sits inside its wrapped EXTRA_INTENT.
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("Total: 1"));
        tap(app, "⋮", "Export count log");
        Intent create = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri document = Uri.parse("content://documents/log.csv");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(document, saved);
        // Returning the registered document URI as the result lets the CSV the app writes be
        // captured and searched for the manual row.
        shadowOf(app).receiveResult(create, android.app.Activity.RESULT_OK, new Intent().setData(document));
        toast("Count log saved.");
        assertTrue(saved.toString().contains(",1,\"manual"));
    }

    @Test
    public void aboutShowsLicensesAdPrivacyChoicesAndVoiceDetails() throws Exception {
        MainActivity app = start(MainActivity.class, true);
        // The menu is reopened between the two About screens.
        tap(app, "⋮", "About & privacy", "Ad privacy choices", "⋮", "About & privacy", "Licenses", "vosk.txt");
        shows(app, "Apache License");
        tap(app, "Close", "⋮", "Voice details");
        shows(app, "No voice error reported.");
    }
}
