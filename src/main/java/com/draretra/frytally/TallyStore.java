/*
 * Persists tally counters in SQLite: sessions hold labels and step settings, an append-only events
 * table records every change, and a counters table maps ordered positions, titles, enabled flags
 * and trigger words onto sessions. Writes are checked against the plan capacity, which comes from
 * the license or is a fixed 10 for the in-memory demo store. Where OfflineTallyPolicy reports that
 * limits apply, positive tallies also draw on a single-row allowance of 100, which network
 * validation or a reset refills. Undo appends a reversing event instead of deleting, so totals are
 * sums of deltas and the CSV export replays the whole history. openWorkspace turns a workspace
 * whose marker is still at migration 0 into one with a first counter.
 */
package com.draretra.frytally;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Every public write either runs inside its own transaction or is a single statement. Nested calls
 * such as saveCounter calling settings join the outer transaction, so a failure anywhere rolls
 * back the whole operation.
 */
public final class TallyStore extends SQLiteOpenHelper {
    /**
     * Holds one row of the sessions table as filled by read(). Labels are trimmed and at most 80
     * characters, step and phrase pass through TallyRules, and created is in epoch milliseconds.
     */
    public static final class Session {
        public long id;
        public String batch;
        public String container;
        public String species;
        public String phrase;
        public int step;
        public int feedback;
        public long created;
    }

    /**
     * Holds one counters row. position is 1-based and contiguous; counters() rejects any gap.
     * triggers holds the decoded trigger words, which checkAssignment keeps unique across
     * counters.
     */
    public static final class Counter {
        public long sessionId;
        public int position;
        public String title;
        public boolean enabled;
        public TriggerBook triggers;
    }

    private static final int VERSION = 4;
    private static final String DATABASE_NAME = "tally.db";
    /**
     * Counts positive, non-reversal events that no later undo points at. Example: +1 (id 1), +1
     * (id 2), then undo of id 2 gives a count of 1.
     */
    private static final String TALLY_COUNT_SQL =
            "SELECT COUNT(*) FROM events e WHERE e.session_id=? AND e.delta>0 AND e.undo_of IS NULL "
                    + "AND NOT EXISTS(SELECT 1 FROM events u WHERE u.undo_of=e.id)";
    private final Context context;
    private final LicenseManager license;
    private final boolean reviewerDemo;
    /**
     * Kept only in memory and starts false, so a new store instance treats the device as offline
     * until networkValidated(true) is called.
     */
    private boolean validatedOnline;

    public TallyStore(Context context, LicenseManager license) {
        this(context, license, false);
    }

    private TallyStore(Context context, LicenseManager license, boolean reviewerDemo) {
        // A null name makes SQLiteOpenHelper open an in-memory database, so demo data disappears
        // with the helper and never touches tally.db.
        super(context, reviewerDemo ? null : DATABASE_NAME, null, VERSION);
        this.context = context;
        this.license = license;
        this.reviewerDemo = reviewerDemo;
    }

    public static TallyStore reviewerDemo(Context context) {
        return new TallyStore(context, null, true);
    }

    /**
     * Fills an empty demo store with one counter per sample. The first sample reuses the session
     * that openWorkspace creates, and each later one gets a new counter from addCounter. Each
     * counter is saved with step 1, feedback 3 and its single trigger word, then receives its
     * initial total as one event. Returns the first counter's session id.
     */
    public long seedReviewerDemo() {
        if (!reviewerDemo) throw new IllegalStateException("Sample data requires the demo store");
        TriggerBook none = new TriggerBook();
        long workspace = openWorkspace(0L, none);
        workspaceTitle("Demo sample workspace");
        for (int i = 0; i < ReviewerDemoSamples.size(); i++) {
            long session = i == 0 ? workspace : addCounter();
            TriggerBook book = new TriggerBook();
            book.add(ReviewerDemoSamples.word(i));
            saveCounter(session, ReviewerDemoSamples.title(i), 1, 3, book);
            add(session, ReviewerDemoSamples.initialTotal(i), "demo sample");
        }
        return workspace;
    }

    public int capacity() {
        // The demo store has a null license, so this branch must be taken before license is
        // touched.
        return reviewerDemo ? 10 : license.capacity();
    }

    /** Returns whether the current plan allows only a single counter. */
    public boolean free() { return capacity() == 1; }

    /**
     * Ensures the one-row allowance table exists, with id pinned to 1 and used constrained to
     * 0..100. On first creation it is seeded from the positive non-reversal events of the
     * position-1 counter, capped at 100. INSERT OR IGNORE together with the existence check means
     * the seed runs only once.
     */
    private void allowanceTable() {
        getWritableDatabase().execSQL(
                "CREATE TABLE IF NOT EXISTS offline_tally_allowance"
                        + "(id INTEGER PRIMARY KEY CHECK(id=1),used INTEGER NOT NULL CHECK(used BETWEEN 0 AND 100))");
        try (Cursor c = getWritableDatabase().rawQuery(
                "SELECT 1 FROM offline_tally_allowance WHERE id=1", null)) {
            if (c.moveToFirst()) return;
        }
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO offline_tally_allowance "
                + "SELECT 1,MIN(100,COUNT(*)) FROM events e JOIN counters c "
                + "ON c.session_id=e.session_id WHERE c.position=1 AND e.delta>0 "
                + "AND e.undo_of IS NULL");
    }

    /**
     * Returns the allowance already consumed. The SQLiteException covers a row that vanished after
     * allowanceTable ran.
     */
    private int used() {
        allowanceTable();
        try (Cursor c = getWritableDatabase().rawQuery(
                "SELECT used FROM offline_tally_allowance WHERE id=1", null)) {
            if (!c.moveToFirst()) throw new SQLiteException("Missing offline allowance");
            return c.getInt(0);
        }
    }

    /**
     * Has an effect only on a one-counter plan. It sets used back to 0, so a Free user again has
     * 100 offline tallies.
     */
    private void refill() {
        if (free()) {
            allowanceTable();
            getWritableDatabase().execSQL("UPDATE offline_tally_allowance SET used=0 WHERE id=1");
        }
    }

    /** Records the network validation state; a new validation on Free refills the offline allowance. */
    public void networkValidated(boolean online) {
        // Refills only on a false-to-true transition. Example: false, true refills; a second true
        // does not; true, false, true refills again.
        if (online && !validatedOnline) refill();
        validatedOnline = online;
    }

    /** Whether another counted increment is allowed under the current plan and network state. */
    public boolean canAdd() {
        // When the policy reports no limit, the allowance is never read. Otherwise room remains
        // only while used is below 100, for example 99 allows one more.
        return !OfflineTallyPolicy.limited(false, capacity(), validatedOnline)
                || used() < 100;
    }

    public String allowanceStatus() {
        if (!free()) return "";
        if (validatedOnline) return "Free · online unlimited";
        // Example: with used at 37 this reads "Free · 63 offline tallies left · Reset for 100".
        return "Free · " + (100 - used())
                + " offline tallies left · Reset for 100";
    }

    /**
     * OfflineTallyPolicy.consume computes the new used value from the current one. If that value
     * fell outside 0..100, the table's CHECK constraint would make the UPDATE throw and abort the
     * caller's transaction.
     */
    private void consume(int count) {
        if (OfflineTallyPolicy.limited(false, capacity(), validatedOnline)) {
            int next = OfflineTallyPolicy.consume(used(), count);
            getWritableDatabase().execSQL("UPDATE offline_tally_allowance SET used=? WHERE id=1",
                    new Object[]{next});
        }
    }

    /**
     * Decides by position alone, so on a plan with capacity 1 only the counter at position 1 is
     * usable.
     */
    public boolean allowed(Counter counter) {
        return CounterAccess.allowed(counter.position, capacity());
    }

    public void requireCounter(long session) {
        // Also throws IllegalArgumentException through counter() when the session has no counter
        // row.
        CounterAccess.require(counter(session).position, capacity());
    }

    /**
     * SQLite enforces foreign keys per connection, so they are switched on each time a connection
     * is configured.
     */
    @Override public void onConfigure(SQLiteDatabase database) { database.setForeignKeyConstraintsEnabled(true); }

    /**
     * Reads the whole asset as UTF-8 and splits it on every ';'. Statements in these assets
     * therefore cannot contain a semicolon inside a literal. The fragment after the last ';' may
     * be blank.
     */
    private String[] sqlAsset(String name) {
        try (InputStream input = context.getAssets().open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[4096]; for (int len; (len = input.read(data)) != -1;) output.write(data, 0, len);
            return new String(output.toByteArray(), StandardCharsets.UTF_8).split(";");
        } catch (IOException e) { throw new SQLiteException("Cannot read count storage instructions", e); }
    }
    private void schema(SQLiteDatabase database, String name) {
        // Blank fragments, such as the tail after the final semicolon, are skipped because execSQL
        // would reject them.
        for (String sql : sqlAsset(name)) if (!sql.trim().isEmpty()) database.execSQL(sql);
    }

    @Override public void onCreate(SQLiteDatabase database) {
        schema(database, "schema.sql");
        schema(database, "archive-schema.sql");
        schema(database, "counter-schema.sql");
    }

    /**
     * Accepts only upgrades from versions 1 to 3 into version 4, and any other pair throws.
     * Version 1 gets the archive schema, version 2 gets the archive upgrade script, version 3
     * needs neither, and all three then run counter-schema.sql.
     */
    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (newVersion != VERSION || oldVersion < 1 || oldVersion > 3) throw new SQLiteException(
                "Unsupported database upgrade; records preserved.");
        if (oldVersion == 1) schema(database, "archive-schema.sql");
        if (oldVersion == 2) schema(database, "archive-upgrade-3.sql");
        schema(database, "counter-schema.sql");
    }

    /**
     * Runs in one transaction, so a failed migration leaves the marker at 0 and the counters table
     * untouched. It requires exactly one workspace row with id 1 and a migration version of 0 or
     * 1. It returns the session of the counter matching legacySession, or else the first counter
     * by position.
     */
    public long openWorkspace(long legacySession, TriggerBook legacy) {
        SQLiteDatabase database = getWritableDatabase(); database.beginTransaction();
        try {
            boolean migrated; try (Cursor cursor = database.rawQuery(
                    "SELECT id,title,migration_version FROM counter_workspace", null)) {
                if (!cursor.moveToFirst()) throw new SQLiteException("Counter workspace marker is missing. Records preserved.");
                int version = cursor.getInt(2);
                if (cursor.getLong(0) != 1 || (version != 0 && version != 1)) throw new SQLiteException("Invalid counter workspace version.");
                migrated = version == 1; checkedTitle(cursor.getString(1));
                if (cursor.moveToNext()) throw new SQLiteException("Invalid counter workspace.");
            }
            if (!migrated) {
                try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM counters", null)) {
                    // A marker at 0 with counters already present means an earlier run stopped
                    // partway, so it refuses rather than inserting a duplicate position 1.
                    cursor.moveToFirst(); if (cursor.getInt(0) != 0) throw new SQLiteException("Counter workspace is incomplete; records preserved.");
                }
                Session source = get(legacySession); if (source == null || isArchived(legacySession)) {
                    // Falls back to the newest active session, because sessions() orders by id
                    // descending. With no sessions at all it creates a default one with phrase
                    // "tally", step 1 and feedback 0.
                    var existing = sessions(); source = existing.isEmpty() ? get(create("", "", "", "tally", 1, 0)) : existing.get(0);
                }
                // The title comes from the first non-empty of species, batch and container.
                // Example: species "  Bass   fry " becomes "Bass fry" after whitespace is
                // collapsed; all-empty labels give "Counter 1".
                String title = !source.species.isEmpty() ? source.species : !source.batch.isEmpty() ? source.batch : !source.container.isEmpty() ? source.container : "Counter 1";
                title = title.replaceAll("\\s+", " ").trim(); if (title.isEmpty()) title = "Counter 1"; insertCounter(source.id, 1, title, true, legacy);
                // The migration_version=0 guard keeps this a one-way step even if the statement
                // runs twice.
                database.execSQL("UPDATE counter_workspace SET migration_version=1 WHERE id=1 AND migration_version=0");
            }
            var counters = counters(); Counter selected = counters.get(0);
            for (Counter counter : counters) if (counter.sessionId == legacySession) selected = counter;
            database.setTransactionSuccessful(); return selected.sessionId;
        } finally { database.endTransaction(); }
    }
    /**
     * Loads and validates every counter in position order. Positions must run 1, 2, 3 without a
     * gap, so 1, 2, 4 throws at 4. enabled must be exactly 0 or 1. Each session must exist, be
     * unarchived, have a step in 1..MAX_STEP and feedback in 0..3. Any violation throws instead of
     * returning partial data.
     */
    public List<Counter> counters() {
        List<Counter> result = new ArrayList<>(); List<MultiCounterRoutes.Assignment> routes = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT session_id,position,title,enabled,book FROM counters ORDER BY position", null)) {
            int expected = 0; while (cursor.moveToNext()) {
                Counter counter = new Counter(); counter.sessionId = cursor.getLong(0); counter.position = cursor.getInt(1); counter.title = checkedTitle(cursor.getString(2)); if (counter.position != ++expected || cursor.isNull(3) || (cursor.getInt(3) != 0 && cursor.getInt(3) != 1)) throw new SQLiteException("Invalid saved counter state."); counter.enabled = cursor.getInt(3) == 1; counter.triggers = TriggerBook.decode(cursor.getString(4));
                Session s = get(counter.sessionId); if (s == null || isArchived(counter.sessionId) || s.step < 1 || s.step > TallyRules.MAX_STEP || s.feedback < 0 || s.feedback > 3) throw new SQLiteException("Counter references invalid settings or history."); routes.add(new MultiCounterRoutes.Assignment(counter.sessionId, counter.enabled, counter.triggers.words())); result.add(counter);
            }
        } new MultiCounterRoutes(routes, 0L); return result;
    }
    public String workspaceTitle() { try (Cursor cursor = getReadableDatabase().rawQuery("SELECT title FROM counter_workspace WHERE id=1", null)) { if (!cursor.moveToFirst()) throw new SQLiteException("Workspace missing."); return checkedTitle(cursor.getString(0)); } }
    public void workspaceTitle(String title) { ContentValues values = new ContentValues(); values.put("title", checkedTitle(title)); if (getWritableDatabase().update("counter_workspace", values, "id=1", null) != 1) throw new SQLiteException("Workspace missing."); }
    public Counter counter(long session) { for (Counter counter : counters()) if (counter.sessionId == session) return counter; throw new IllegalArgumentException("Counter not found. Saved records are preserved."); }
    /**
     * Rejects CR or LF anywhere, even trailing ones that trim would remove, and limits the trimmed
     * length to 1..80. The trimmed text is what gets stored.
     */
    private String checkedTitle(String title) { if (title == null || title.trim().isEmpty() || title.trim().length() > 80 || title.contains("\n") || title.contains("\r")) throw new IllegalArgumentException("Use a title of 1–80 characters on one line."); return title.trim(); }
    private void insertCounter(long session, int position, String title, boolean enabled, TriggerBook book) { ContentValues values = new ContentValues(); values.put("session_id", session); values.put("position", position); values.put("title", checkedTitle(title)); values.put("enabled", enabled ? 1 : 0); values.put("book", book.encode()); getWritableDatabase().insertOrThrow("counters", null, values); }
    /**
     * The new counter takes the next position and the title "Counter N" on a fresh default
     * session. The second counters() call re-validates the whole set before commit, and a failure
     * rolls back both the session and the counter row.
     */
    public long addCounter() { SQLiteDatabase database = getWritableDatabase(); database.beginTransaction(); try { var counters = counters(); if (counters.size() >= capacity()) throw new IllegalArgumentException("Your plan supports " + capacity() + " counters. Upgrade to add another counter."); long session = create("", "", "", "tally", 1, 0); insertCounter(session, counters.size() + 1, "Counter " + (counters.size() + 1), true, new TriggerBook()); counters(); database.setTransactionSuccessful(); return session; } finally { database.endTransaction(); } }
    /**
     * Changing the flag requires the counter's position to be within the plan capacity.
     */
    public void enabled(long session, boolean enabled) { requireCounter(session); Counter counter = counter(session); ContentValues values = new ContentValues(); values.put("enabled", enabled ? 1 : 0); if (getWritableDatabase().update("counters", values, "session_id=?", new String[]{"" + counter.sessionId}) != 1) throw new SQLiteException("Counter missing."); }
    /**
     * Enforces that a trigger word belongs to at most one counter. The counter being saved is
     * skipped, so re-saving its own words passes.
     */
    public void checkAssignment(long session, TriggerBook book) { for (Counter counter : counters()) if (counter.sessionId != session) for (String word : book.words()) if (counter.triggers.contains(word)) throw new IllegalArgumentException("Trigger ‘" + word + "’ belongs to " + counter.title + ". Delete it there before assigning it here."); }
    /**
     * Keeps the session's labels and phrase and replaces only step and feedback. It then writes
     * the counter's title and trigger book, all in one transaction, so a bad title also undoes the
     * settings change.
     */
    public void saveCounter(long session, String title, int step, int feedback, TriggerBook book) { SQLiteDatabase database = getWritableDatabase(); database.beginTransaction(); try { requireCounter(session); checkAssignment(session, book); Session current = get(session); settings(session, current.species, current.batch, current.container, current.phrase, step, feedback); ContentValues values = new ContentValues(); values.put("title", checkedTitle(title)); values.put("book", book.encode()); if (database.update("counters", values, "session_id=?", new String[]{"" + session}) != 1) throw new SQLiteException("Counter missing."); database.setTransactionSuccessful(); } finally { database.endTransaction(); } }
    /**
     * Reads columns by index, so it relies on the sessions table's column order: id, species,
     * batch, container, phrase, step, feedback, created.
     */
    private Session read(Cursor cursor) {
        Session s = new Session();
        s.id = cursor.getLong(0);
        s.species = cursor.getString(1);
        s.batch = cursor.getString(2);
        s.container = cursor.getString(3);
        s.phrase = cursor.getString(4);
        s.step = cursor.getInt(5);
        s.feedback = cursor.getInt(6);
        s.created = cursor.getLong(7);
        return s;
    }

    public Session get(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM sessions WHERE id=?",
                new String[]{"" + id})) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    /**
     * Returns only unarchived sessions, newest id first.
     */
    public List<Session> sessions() {
        List<Session> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM sessions WHERE id NOT IN(SELECT session_id FROM session_archives) ORDER BY id DESC", null)) {
            while (cursor.moveToNext()) result.add(read(cursor));
        }
        return result;
    }

    public List<Session> archivedSessions() {
        List<Session> result = new ArrayList<>();
        // Orders by most recently archived first, breaking ties by newer session id.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT s.* FROM sessions s JOIN session_archives a ON a.session_id=s.id ORDER BY a.archived_at DESC,s.id DESC", null)) {
            while (cursor.moveToNext()) result.add(read(cursor));
        }
        return result;
    }

    public boolean isArchived(long session) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM session_archives WHERE session_id=?", new String[]{"" + session})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * A session is editable only if it exists, is not archived, and its counter sits within the
     * plan capacity.
     */
    private void requireEditable(long session) { if (get(session) == null || isArchived(session)) throw new IllegalArgumentException("Session is missing or archived"); requireCounter(session); }

    /** Resets one session, or every active session with an allowed counter when null. */
    public void resetSessions(Long only) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            List<Session> sessions;
            if (only == null) {
                sessions = sessions();
            } else {
                requireEditable(only);
                sessions = Collections.singletonList(get(only));
            }
            // Expects at least three statements in reset-session.sql, bound in turn to (session),
            // (time, session) and (session, session).
            String[] script = sqlAsset("reset-session.sql");
            long time = System.currentTimeMillis();
            for (Session session : sessions) {
                try {
                    requireCounter(session.id);
                } catch (IllegalArgumentException e) {
                    // For a single-session reset the capacity failure reaches the caller; for a
                    // reset of all sessions the disallowed session is quietly skipped.
                    if (only != null) throw e;
                    continue;
                }
                try (Cursor existing = database.rawQuery("SELECT 1 FROM events WHERE session_id=? LIMIT 1", new String[]{"" + session.id})) {
                    // Sessions with no events are left alone, so an empty session gets no reset
                    // records.
                    if (!existing.moveToFirst()) continue;
                }
                database.execSQL(script[0], new Object[]{session.id});
                database.execSQL(script[1], new Object[]{time, session.id});
                database.execSQL(script[2], new Object[]{session.id, session.id});
            }
            // Refill runs even if no session had events, so any reset restores a Free plan's 100
            // offline tallies.
            refill();
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Does the same as resetSessions(null) but walks the counters table, so only sessions that
     * have a counter and an allowed position are reset.
     */
    public void resetCounters() {
        SQLiteDatabase database = getWritableDatabase(); database.beginTransaction();
        try { String[] script = sqlAsset("reset-session.sql"); long time = System.currentTimeMillis();
            for (Counter counter : counters()) { if (!allowed(counter)) continue; long id = counter.sessionId;
                try (Cursor existing = database.rawQuery("SELECT 1 FROM events WHERE session_id=? LIMIT 1", new String[]{"" + id})) { if (!existing.moveToFirst()) continue; }
                database.execSQL(script[0], new Object[]{id}); database.execSQL(script[1], new Object[]{time, id});
                database.execSQL(script[2], new Object[]{id, id}); } refill(); database.setTransactionSuccessful(); } finally { database.endTransaction(); }
    }

    /**
     * Returns the new row id from insertOrThrow. Inputs are normalised by values(), and created is
     * stamped at insert time.
     */
    private long create(String species, String batch, String container, String phrase, int step, int feedback) {
        ContentValues values = values(species, batch, container, phrase, step, feedback);
        values.put("created", System.currentTimeMillis());
        return getWritableDatabase().insertOrThrow("sessions", null, values);
    }

    public void settings(long id, String species, String batch, String container,
                         String phrase, int step, int feedback) {
        requireEditable(id);
        if (getWritableDatabase().update("sessions",
                values(species, batch, container, phrase, step, feedback), "id=?",
                new String[]{"" + id}) != 1) throw new SQLiteException("Session not found");
    }

    private ContentValues values(String species, String batch, String container,
                                 String phrase, int step, int feedback) {
        ContentValues values = new ContentValues();
        values.put("species", label(species));
        values.put("batch", label(batch));
        values.put("container", label(container));
        values.put("phrase", TallyRules.phrase(phrase));
        // step is passed as text so TallyRules.step parses and bounds it just as it does for user
        // input. feedback is stored as given, and counters() checks its 0..3 range when loading.
        values.put("step", TallyRules.step("" + step));
        values.put("feedback", feedback);
        return values;
    }

    private String label(String value) {
        // A null label would throw a NullPointerException here, which is why callers pass "" for
        // empty labels.
        String clean = value.trim();
        if (clean.length() > 80) {
            throw new IllegalArgumentException("Session labels must be at most 80 characters.");
        }
        return clean;
    }

    /**
     * Sums every delta, reversal events included, and gives 0 for a session with no events.
     * Example: +3, +3, then an undo of the second gives 3.
     */
    public long total(long session) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(delta),0) FROM events WHERE session_id=?",
                new String[]{"" + session})) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** Counts positive tallies that have not been undone. */
    public long tallyCount(long session) {
        try (Cursor cursor = getReadableDatabase().rawQuery(TALLY_COUNT_SQL,
                new String[]{"" + session})) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * Checks editability, then consults TallyRules.add with the current total and amount before
     * anything is written. Whatever it rejects therefore leaves neither an event nor any allowance
     * use.
     */
    public void add(long session, long amount, String source) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            requireEditable(session);
            TallyRules.add(total(session), amount);
            // Only positive amounts use the offline allowance, and a 5-unit add uses 1, not 5.
            // Corrections of zero or less are free.
            if (amount > 0) consume(1);
            insert(session, amount, source, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Saves all spoken tallies in one transaction; if any counter is missing,
     * disabled or not allowed, nothing is saved.
     */
    public void addVoiceBatch(List<Long> increments) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // Consumes one allowance unit per increment before any validation. If a later check
            // fails, the transaction rollback restores the allowance as well.
            consume(increments.size());
            Map<Long, Counter> current = new HashMap<>();
            for (Counter counter : counters()) current.put(counter.sessionId, counter);
            // Each entry adds the session's own step, not 1. A session listed twice gets two
            // events, and total is re-read each time so the second check sees the first addition.
            for (long session : increments) {
                Counter counter = current.get(session);
                if (counter == null || !counter.enabled || !allowed(counter)) {
                    throw new IllegalArgumentException("Counter changed; speech was not saved. Tap Play again.");
                }
                Session saved = get(session);
                TallyRules.add(total(session), saved.step);
                insert(session, saved.step, "voice tally", null);
            }
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    private void insert(long session, long delta, String source, Long undoOf) {
        ContentValues values = new ContentValues();
        values.put("session_id", session);
        values.put("delta", delta);
        values.put("source", source);
        values.put("created", System.currentTimeMillis());
        // undo_of is set only on reversal rows. The NOT EXISTS checks in undo and TALLY_COUNT_SQL
        // depend on it.
        if (undoOf != null) values.put("undo_of", undoOf);
        getWritableDatabase().insertOrThrow("events", null, values);
    }

    /** Appends a reversing entry for the latest event that is neither an undo nor already undone. */
    public boolean undo(long session) {
        // Runs outside the transaction, so editability is checked before the lock is taken.
        requireEditable(session);
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // Chooses the newest event that is neither a reversal nor already reversed. Repeated
            // undos therefore walk backward through history, and an undo is never undone.
            try (Cursor lastTally = database.rawQuery(
                    "SELECT e.id,e.delta FROM events e WHERE e.session_id=? AND e.undo_of IS NULL "
                            + "AND NOT EXISTS(SELECT 1 FROM events u WHERE u.undo_of=e.id) "
                            + "ORDER BY e.id DESC LIMIT 1", new String[]{"" + session})) {
                if (!lastTally.moveToFirst()) return false;
                // Example: undoing event 7 with delta +3 appends delta -3 with undo_of 7. This
                // reversal uses no allowance even when the original did.
                long reversal = -lastTally.getLong(1);
                TallyRules.add(total(session), reversal);
                insert(session, reversal, "undo", lastTally.getLong(0));
                database.setTransactionSuccessful();
                return true;
            }
        } finally {
            database.endTransaction();
        }
    }

    public List<String> recent(long session) {
        List<String> result = new ArrayList<>();
        DateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT delta,source,created FROM events WHERE session_id=? ORDER BY id DESC LIMIT 5",
                new String[]{"" + session})) {
            // Shows the five newest events, newest first. A "+" is added for zero and above, while
            // negatives keep their own minus, for example "-3  ·  undo  ·  14:05:09".
            while (cursor.moveToNext()) result.add((cursor.getLong(0) >= 0 ? "+" : "")
                    + cursor.getLong(0) + "  ·  " + cursor.getString(1) + "  ·  "
                    + time.format(new Date(cursor.getLong(2))));
        }
        return result;
    }

    public String csv(long session) {
        Session current = get(session);
        // Uses the title of the session's own counter or, for an archived session, the counter of
        // its replacement session. Otherwise it stays empty.
        String counterTitle = ""; try (Cursor cursor = getReadableDatabase().rawQuery("SELECT title FROM counters WHERE session_id=? OR session_id=(SELECT replacement_id FROM session_archives WHERE session_id=?) LIMIT 1", new String[]{"" + session, "" + session})) { if (cursor.moveToFirst()) counterTitle = cursor.getString(0); }
        StringBuilder csv = new StringBuilder(
                "session_id,species,batch,container,event_id,time_utc,change,source,undo_of,counter_title_current,workspace_title_current\r\n");
        SimpleDateFormat utc = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Event times are epoch milliseconds, formatted in UTC to match the "Z" suffix whatever
        // the device time zone.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id,created,delta,source,undo_of FROM events WHERE session_id=? ORDER BY id",
                new String[]{"" + session})) {
            while (cursor.moveToNext()) {
                // Writes one row per event in id order, with CRLF line endings. A session without
                // events yields only the header. Session labels and both titles are repeated on
                // every row, with workspaceTitle queried per row.
                csv.append(session + ",").append(cell(current.species)).append(',')
                        .append(cell(current.batch)).append(',')
                        .append(cell(current.container)).append(',')
                        .append(cursor.getLong(0)).append(',')
                        .append(utc.format(new Date(cursor.getLong(1)))).append(',')
                        .append(cursor.getLong(2)).append(',').append(cell(cursor.getString(3))).append(',')
                        .append(cursor.isNull(4) ? "" : (Object) cursor.getLong(4)).append(',').append(cell(counterTitle)).append(',').append(cell(workspaceTitle())).append("\r\n");
            }
        }
        return csv.toString();
    }

    /**
     * Always quotes the value and doubles inner quotes. A value starting with =, +, @, -, tab or
     * CR gets a leading apostrophe so spreadsheets read it as text. Example: -5 fish becomes "'-5
     * fish". (?s) makes . cross newlines, so multi-line values still match.
     */
    private String cell(String value) {
        String safe = value.matches("(?s)^[=+@\\-\\t\\r].*") ? "'" + value : value;
        return "\"" + safe.replace("\"", "\"\"") + "\"";
    }
}
