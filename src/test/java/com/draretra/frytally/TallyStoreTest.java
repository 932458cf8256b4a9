/*
 * Checks TallyStore directly against a real SQLite file: reset archives tallies but keeps the
 * counter, and the free plan stops at 100 offline tallies until the network is validated. Older
 * databases are also upgraded. A version 1 database's session becomes counter 1 with its title and
 * total. A version 2 database, which already has an archive table, resets and archives normally.
 */
package com.draretra.frytally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TallyStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private TallyStore store() {
        return new TallyStore(app, new LicenseManager(app));
    }

    /** A database left by an older release: version 1's tables, and version 2's archive table. */
    private void olderDatabase(int version) {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tally.db"), null);
        old.execSQL("CREATE TABLE sessions(id INTEGER PRIMARY KEY AUTOINCREMENT, species TEXT NOT NULL DEFAULT '', batch TEXT NOT NULL DEFAULT '', container TEXT NOT NULL DEFAULT '', phrase TEXT NOT NULL, step INTEGER NOT NULL DEFAULT 1, feedback INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER NOT NULL REFERENCES sessions(id), delta INTEGER NOT NULL, source TEXT NOT NULL, created INTEGER NOT NULL, undo_of INTEGER REFERENCES events(id))");
        if (version == 2) old.execSQL("CREATE TABLE session_archives(session_id INTEGER PRIMARY KEY REFERENCES sessions(id), archived_at INTEGER NOT NULL)");
        old.execSQL("INSERT INTO sessions(species,batch,container,phrase,step,feedback,created) VALUES('Tilapia','','','tally',2,0,1)");
        old.execSQL("INSERT INTO events(session_id,delta,source,created) VALUES(1,6,'manual',1)");
        old.setVersion(version);
        old.close();
    }

    @Test
    public void resetArchivesTheTalliesAndKeepsTheCounter() {
        TallyStore store = store();
        long counter = store.openWorkspace(0, new TriggerBook());
        store.add(counter, 3, "manual");
        store.add(counter, 2, "manual");
        // Reset after adds of 3 and 2 leaves 0 on the counter, and an archived session totalling 5
        // that no longer appears among the live sessions.
        store.resetSessions(counter);
        assertEquals(0, store.total(counter));
        assertEquals("Counter 1", store.counter(counter).title);
        TallyStore.Session archived = store.archivedSessions().get(0);
        assertEquals(5, store.total(archived.id));
        assertFalse(store.sessions().stream().anyMatch(s -> s.id == archived.id));
        // The CSV of the archived session still carries the counter and workspace titles, quoted.
        assertTrue(store.csv(archived.id).contains("\"Counter 1\",\"My counters\""));
    }

    @Test
    public void theFreePlanCountsOneHundredOfflineTalliesUntilValidatedOnline() {
        TallyStore store = store();
        long counter = store.openWorkspace(0, new TriggerBook());
        for (int i = 0; i < 100; i++) store.add(counter, 1, "manual");
        assertFalse(store.canAdd());
        // The 101st offline tally is refused with IllegalArgumentException, not silently dropped.
        assertThrows(IllegalArgumentException.class, () -> store.add(counter, 1, "manual"));
        store.networkValidated(true);
        // A validated network allows adding again.
        assertTrue(store.canAdd());
        store.networkValidated(false);
        // After validation the allowance is back to the full 100, even once the network is gone.
        assertEquals("Free · 100 offline tallies left · Reset for 100", store.allowanceStatus());
    }

    @Test
    public void versionOneUpgradesWithItsSessionAsCounterOne() {
        olderDatabase(1);
        TallyStore store = store();
        long counter = store.openWorkspace(1, new TriggerBook());
        // The version 1 session becomes counter 1, with its species as the title and its +6 event
        // as the total.
        assertEquals(1, counter);
        assertEquals("Tilapia", store.counter(counter).title);
        assertEquals(6, store.total(counter));
        store.resetSessions(counter);
        // Reset after the upgrade archives all 6 tallies.
        assertEquals(6, store.total(store.archivedSessions().get(0).id));
    }

    @Test
    public void versionTwoGainsReplacementsSoResetsArchive() {
        olderDatabase(2);
        TallyStore store = store();
        long counter = store.openWorkspace(1, new TriggerBook());
        store.resetSessions(counter);
        // Exactly one archived session results, and the counter starts again from 0.
        assertEquals(1, store.archivedSessions().size());
        assertEquals(0, store.total(counter));
    }
}
