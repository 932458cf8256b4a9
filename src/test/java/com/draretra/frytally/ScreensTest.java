/*
 * Covers ReviewerDemoActivity: choosing which counters are shown in fullscreen, counting there and
 * exiting, and sharing and exporting a labelled demo sample before exiting the demo.
 */
package com.draretra.frytally;

import static com.draretra.frytally.Screens.shows;
import static com.draretra.frytally.Screens.tap;
import static com.draretra.frytally.start.Phone.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void fullscreenCountsTheChosenCountersAndExits() throws Exception {
        ReviewerDemoActivity demo = start(ReviewerDemoActivity.class, true);
        // Opens fullscreen, adds Demo 3 to the chosen counters, applies, then taps + 1 once.
        tap(demo, "Open last fullscreen counters", "Choose counters shown in fullscreen", "Demo 3 - say three", "Apply", "+ 1");
        shows(demo, "2 counters");
        // Screens.total reads the text directly below the counter's title.
        assertEquals("2", Screens.total(demo, "Demo 1 - say one"));
        tap(demo, "Exit fullscreen");
        shows(demo, "DEMO - SAMPLE DATA");
    }

    @Test
    public void theReviewerDemoShowsTenSamplesSharesAndExportsOnlyLabelledSamplesAndExits() throws Exception {
        ReviewerDemoActivity demo = start(ReviewerDemoActivity.class, true);
        shows(demo, "Demo 10 - say ten");
        tap(demo, "⋮", "Share demo sample", "Demo 1 - say one");
        Intent chooser = shadowOf(demo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must start with the export label on its own first line.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(ReviewerDemoSamples.EXPORT_LABEL + "\n"));
        tap(demo, "⋮", "Export demo sample", "Demo 1 - say one");
        Intent create = shadowOf(demo).getNextStartedActivity();
        // The export document is titled by ReviewerDemoSamples.filename for sample 1.
        assertEquals(ReviewerDemoSamples.filename(1), create.getStringExtra(Intent.EXTRA_TITLE));
        tap(demo, "Exit demo");
        assertTrue(demo.isFinishing());
    }
}
