/*
 * Hosts every screen of a voice-assisted tally counter, builds them in code, and moves manual and
 * spoken tallies into the TallyStore. onCreate opens the store, migrates trigger words and selects
 * the active counter before it draws the counting screen. Every later screen starts by clearing
 * the per-counter view maps and view fields, so refresh, pause and the microphone meter touch only
 * views of the screen now shown. Listening runs are guarded by a generation number: each start and
 * each pause bumps it, and voice callbacks from an older run are dropped. Lifecycle hooks stop the
 * microphone on pause and release the store, voice engine and background jobs on destroy.
 */
package com.draretra.frytally;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.autofill.AutofillValue;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongConsumer;

/**
 * The protected reviewerDemo() hook returns false here. A subclass that overrides it switches on
 * the sandbox branches used throughout this class: a demo store, in-memory fullscreen selection,
 * no saved active id, a restricted menu and guarded export.
 */
public class MainActivity extends Activity {
    /**
     * FOCUS_SELECTION_PREF is the preference key that stores the encoded fullscreen counter
     * selection between launches. DEMO_DISCLOSURE is shown both in the dialog before entering the
     * demo and at the top of the demo help text.
     */
    private static final String APP_NAME = "EchoTally", FOCUS_SELECTION_PREF = "fullscreen-counter-ids-v1", DEMO_DISCLOSURE = "Demo - sample data only. All 10 counters use the real counting, voice, fullscreen and setup features in a temporary sandbox. Sandbox changes reset on exit or recreation. Only sample files you explicitly save or share can persist. No sign-in or payment is needed; this grants no paid plan. Your saved counters, account and purchases are separate. Shared/exported samples are marked DEMO SAMPLE DATA. Ads, account linking, deletion and purchases are unavailable here. Tap Play or Record trigger words yourself to use the microphone; manual counting needs no microphone. Exit demo to use normal account and plan features.";
    /**
     * Colours are packed ARGB. INK is primary text and the dark fill of fullscreen plus buttons.
     * PALE is the background of enabled cards and secondary buttons. TEAL fills primary buttons
     * and the listen button.
     */
    private static final int INK = 0xff083c40, MUTED = 0xff526d70, WHITE = 0xffffffff, PALE = 0xffedf5f2, TEAL = 0xff117d79;
    /**
     * Most of these view fields point into the screen built last. clearViewReferences resets many
     * of them to null before each rebuild, so code that may run on another screen checks them for
     * null first.
     */
    private LinearLayout root, body; private TextView status, heard, allowance, sampleSummary, onSummary, total, tallyCaption; private Button headerMore, sampleButton, okayButton, minusButton; private ImageButton listen; private EditText titleInput, stepInput, triggerInput; private Spinner feedbackInput;
    private LinearLayout wordChoices;
    private Button addTriggerButton;
    private UpgradeScreen upgrade;
    /**
     * A single-thread executor, so activation status checks run one at a time off the main thread.
     * The upgrade screen shares it. onDestroy stops it with shutdownNow.
     */
    private final ExecutorService activationJobs = Executors.newSingleThreadExecutor();
    /**
     * active is the session id of the selected counter; selected, session and triggers are cached
     * views of that same counter, and selectCounter refreshes them. The per-counter maps are keyed
     * by session id and filled while a screen is built; refresh and reloadCounterUse then update
     * views through them. applyingCounterUse is true while switches are set from code, so their
     * listeners do not toggle counters back.
     */
    private VoiceEngine voice; private TallyStore db; private LicenseManager license; private StartupAnimation startup; private AlertDialog adPrivacyDialog; private boolean visible, adOnline, partialHeard; private ValidatedNetwork network; private AdsHooks ads = new AdsHooks(); private TriggerBook triggers; private TriggerBook.Draft draft; private TallyStore.Session session; private TallyStore.Counter selected; private List<TallyStore.Counter> counters = new ArrayList<>(); private final Map<Long, TextView> totals = new HashMap<>(), captions = new HashMap<>(); private final Map<Long, Button> minuses = new HashMap<>(), pluses = new HashMap<>(); private final Map<Long, LinearLayout> counterCards = new HashMap<>(); private final Map<Long, Switch> counterSwitches = new HashMap<>(); private boolean applyingCounterUse; private ToneGenerator tone; private long active; private boolean running, setup;
    /**
     * The result is passed to voice.start, and it picks the "Continuous" wording in heard-text
     * lines and which heard row a finished sequence updates.
     */
    private boolean continuousCounting() { return CountingMode.continuous(false, reviewerDemo(), setup, true); }
    private String selectedCountingLabel() { return selectedContinuousCounting() ? "Continuous (trial)" : selectedFastCounting() ? "Fast" : "Standard"; }
    /**
     * The continuous flag is always written. The fast flag is written only when continuous was not
     * chosen, so an earlier fast choice survives a switch to continuous. If commit fails, the
     * method returns before pausing and shows a warning.
     */
    private void onCountingModeChosen(final RadioGroup group, final RadioButton continuous, final RadioButton fast, final DialogInterface dialog, final int which) { final boolean isContinuous = group.getCheckedRadioButtonId() == continuous.getId(), isFast = group.getCheckedRadioButtonId() == fast.getId(); final SharedPreferences.Editor edit = getSharedPreferences(CountingMode.PREFERENCES, MODE_PRIVATE).edit().putBoolean(CountingMode.CONTINUOUS, isContinuous); if (!isContinuous) edit.putBoolean(CountingMode.KEY, isFast); if (!edit.commit()) { message("Counting mode could not be saved. Review it before counting."); return; } pause((isContinuous ? "Continuous trial" : isFast ? "Fast" : "Standard") + " · microphone off; tap Play to start"); }
    private boolean selectedFastCounting() { return false; }
    private boolean fastCounting() { return false; }
    private boolean selectedContinuousCounting() { return false; }
    private void chooseCountingMode() { }
    private void adoptCountingMode() { }
    /**
     * Polls the activation service only for non-demo direct-activation installs that have a
     * configured license, a non-empty order id and the status "pending".
     */
    private void collectPendingActivation() {
        if (!reviewerDemo() && ChannelAccess.directActivation() && license.configured() && !license.orderId().isEmpty() && license.status().equals("pending")) {
            activationJobs.execute(() -> {
                try {
                    // Capacity is read before the response is recorded, so a growth in capacity
                    // afterwards marks the activation as approved.
                    final int previous = license.capacity();
                    license.record(new ActivationClient("https://license-api.example").status(
                        license.orderId(), license.authorization()));
                    // The UI work is posted to the main thread because this runs on the executor.
                    // The activity may have finished while the request was in flight, so it is
                    // checked again before any view is touched. Any exception ends the job
                    // silently.
                    if (license.capacity() > previous) runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            pause("Activation approved · microphone off");
                            // The counting screen is redrawn only if it is what the user is on;
                            // redrawing would tear down an open upgrade, saved counts, setup or
                            // fullscreen screen.
                            if (onSummary != null && upgrade == null && !setup && !focus.expanded()) showCounter();
                            message("Activation approved: " + license.capacity() + " counters are ready offline.");
                        }
                    });
                } catch (Exception ignored) { }
            });
        }
    }
    /**
     * runGeneration is captured by each voice listener and compared on every callback. focusWidth
     * and focusHeight start at -1 so the first layout of the grid always builds it. mainScrollY
     * keeps the counting-screen scroll position across fullscreen. pendingExport and pendingQr
     * hold the bytes to write between launching a document picker and its result arriving.
     */
    private String lastVoiceError = "", latestHeard = "", voiceState = "Microphone off", demoFocusSelection = "", pendingExport; private byte[] pendingQr; private TextView micLevel; private ProgressBar micMeter; private ImageButton heardSave; private boolean immersive; private long runGeneration; private final FocusSelection focus = new FocusSelection(); private LinearLayout focusGrid; private ScrollView mainScroll; private OnBackInvokedCallback modernBack; private OnBackInvokedCallback focusBack; private int mainScrollY, normalSystemUi, focusWidth = -1, focusHeight = -1; private ChannelAccess.Provider channel;
    protected boolean reviewerDemo() { return false; }
    /**
     * getActivityInfo throws NameNotFoundException when the manifest does not declare the demo
     * activity, and that case returns false. The method is also false inside the demo itself, so
     * the entry is never offered from within the sandbox.
     */
    private boolean demoAvailable() { try { getPackageManager().getActivityInfo(new ComponentName(this, ReviewerDemoActivity.class), 0); return !reviewerDemo(); } catch (PackageManager.NameNotFoundException unavailable) { return false; } }
    /**
     * The microphone is stopped before the disclosure dialog appears. The sandbox opens as a
     * separate activity only after the user confirms.
     */
    private void startReviewerDemo() { if (!demoAvailable()) return; pause("Microphone off"); new AlertDialog.Builder(this).setTitle("Reviewer demo - sample sandbox").setMessage(DEMO_DISCLOSURE).setNegativeButton("Cancel", null).setPositiveButton("Enter demo", (d, w) -> startActivity(new Intent(this, ReviewerDemoActivity.class))).show(); }
    /**
     * Teardown order matters: leave fullscreen and restore the system bars, then close the voice
     * engine and set it to null so the pause called from onPause skips voice.stop, then close the
     * store and finish.
     */
    private void exitReviewerDemo() { if (!reviewerDemo()) return; pause("Microphone off"); focus.exit(); applyFocusImmersion(false); if (voice != null) { voice.close(); voice = null; } if (db != null) db.close(); finish(); }
    /**
     * The banner is added straight into root. scaffold calls this after the header, and
     * renderFocus calls it before the fullscreen bar, so the sample label stays outside the
     * scrolling body on both screens.
     */
    private void addDemoBanner() { if (!reviewerDemo()) return; LinearLayout row = row(); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(bg(0xffffe4a8, 10)); TextView label = text("DEMO - SAMPLE DATA\nTemporary; resets on exit", 12, INK); label.setTypeface(null, Typeface.BOLD); cell(row, label); Button exit = button("Exit demo", this::exitReviewerDemo, false); exit.setTextSize(13); row.addView(exit, new LinearLayout.LayoutParams(dp(104), dp(48))); root.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
    /**
     * Bound to the main looper because adStartupCheck reads views and activity state.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());
    // Keeps ad state in step with the startup animation until it completes.
    private final Runnable adStartupCheck = new Runnable() { @Override public void run() { updateAds(); if (startup != null && !startup.complete() && visible) adHandler.postDelayed(this, 250L); } };
    /**
     * The demo branch uses a sandbox store and a voice engine whose speech cache is a new random
     * directory under the cache dir for each instance. The normal branch wires license, ads, store
     * and voice. It starts network validation except in packages ending ".upgraderehearsal", and
     * clears old model files from the files dir.
     */
    @Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); if (reviewerDemo()) {
            db = TallyStore.reviewerDemo(this);
            voice = new VoiceEngine(this, new File(getCacheDir(), "reviewer-demo-speech-" + UUID.randomUUID()));
        } else {
            VariantHooks.attach(this);
            channel = ChannelAccess.current();
            license = new LicenseManager(this);
            ads = AdsHooks.create(this); ads.privacyListener(this::updateAdPrivacyEntry);
            db = new TallyStore(this, license);
            voice = new VoiceEngine(this);
            // With network left null, networkChanged is never called, and onResume, onPause and
            // onDestroy skip it.
            if (!getPackageName().endsWith(".upgraderehearsal")) network = new ValidatedNetwork(this, this::networkChanged);
            ObsoleteModelCleanup.run(getFilesDir());
        } setVolumeControlStream(AudioManager.STREAM_MUSIC); try { tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100); } catch (RuntimeException ignored) { } String step = "Opening saved counts"; try { if (reviewerDemo()) { step = "Opening demo samples"; active = db.seedReviewerDemo(); } else { List<TallyStore.Session> legacySessions = db.sessions(); step = "Opening trigger preferences";
            // A null saved book means triggers were never stored in the new form. A fresh book is
            // then built from the older per-session phrase and calibration data.
            SharedPreferences persistentTriggers = getSharedPreferences("persistent-triggers", MODE_PRIVATE); step = "Reading saved triggers"; triggers = TriggerBook.savedBook(persistentTriggers.getAll()); if (triggers == null) { triggers = new TriggerBook(); SharedPreferences legacy = getSharedPreferences("session-calibration", MODE_PRIVATE);
            // Each legacy session contributes its phrase and the calibration string under
            // "session.<id>", which defaults to "" when absent.
            for (TallyStore.Session legacySession : legacySessions) { step = "Importing triggers from session " + legacySession.id; triggers.importLegacy(legacySession.id, legacySession.phrase, legacy.getString("session." + legacySession.id, "")); }
            // A failed commit throws, so startup falls into the error dialog instead of going on
            // with triggers that would have to be imported again next time.
            step = "Saving imported triggers"; if (!persistentTriggers.edit().putString("book", triggers.encode()).commit()) throw new IllegalStateException("Trigger migration not saved"); } step = "Migrating counter workspace";
            // openWorkspace receives the last saved active id (0 when none was saved) and the
            // trigger book, and returns the id to use; saveActive then stores that id. The startup
            // animation runs only on a fresh launch, outside the demo and rehearsal packages.
            active = db.openWorkspace(getPreferences(MODE_PRIVATE).getLong("active", 0), triggers); saveActive(); } selectCounter(active); step = "Opening the counting screen"; showCounter(); collectPendingActivation(); if (!reviewerDemo() && savedInstanceState == null && !getPackageName().endsWith(".upgraderehearsal")) startup = StartupAnimation.show(this, root); adHandler.post(adStartupCheck);
            // Registered only on API 33+ when targetSdk is at least 36. The order of the checks
            // matches onBackPressed, except that at the task root the task moves to the back
            // instead of finishing. focusBack is registered later at the same priority while
            // fullscreen is open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getApplicationInfo().targetSdkVersion >= 36) { modernBack = () -> { if (upgrade != null) showCounter(); else if (focus.expanded()) exitFocus(); else if (reviewerDemo()) exitReviewerDemo(); else if (isTaskRoot()) moveTaskToBack(true); else finish(); }; getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, modernBack); }
        } catch (RuntimeException error) { showStartupError(step, error); } }
    /**
     * The report keeps at most three stack frames, and only frames from this app's own package,
     * with the package prefix removed. Example: a frame in com.draretra.frytally.TallyStore.open
     * appears as "At: TallyStore.open". The text is selectable and can be copied; Close finishes
     * the activity.
     */
    private void showStartupError(String step, RuntimeException error) { dismissStartup(); StringBuilder detail = new StringBuilder(releaseName()).append('\n').append(VoiceFailure.describe(step, error)); int frames = 0; for (StackTraceElement frame : error.getStackTrace()) { String name = frame.getClassName(); if (name.startsWith("com.draretra.frytally.")) { detail.append("\nAt: ").append(name.substring("com.draretra.frytally.".length())).append('.').append(frame.getMethodName()); if (++frames == 3) break; } } detail.append("\nAndroid API ").append(Build.VERSION.SDK_INT); final String details = detail.toString(); TextView view = new TextView(this); view.setText("The app could not start. No records were cleared. Do not uninstall or clear app data.\n\n" + details); view.setTextColor(INK); view.setTextSize(16); view.setTextIsSelectable(true); view.setPadding(dp(20), dp(12), dp(20), dp(12)); ScrollView scroll = new ScrollView(this); scroll.addView(view); new AlertDialog.Builder(this).setTitle("Startup details").setView(scroll).setPositiveButton("Close", (dialog, which) -> finish()).setNeutralButton("Copy details", (dialog, which) -> { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("EchoTally startup details", details)); message("Details copied. Paste them in our chat."); }).show(); }
    /**
     * Used as the first line of startup reports, voice diagnostics and the help title. The bare
     * app name is the fallback when package info is missing.
     */
    private String releaseName() { try { return APP_NAME + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException missing) { return APP_NAME; } }
    /**
     * The demo keeps active in memory only. A failed commit warns the user but leaves the
     * in-memory selection in use.
     */
    private void saveActive() { if (reviewerDemo()) return; if (!getPreferences(MODE_PRIVATE).edit().putLong("active", active).commit()) { message("Session created, but last-session selection could not be saved. Check Saved counts if you restart.");
    } }

    /**
     * Converts dp to pixels with rounding. Example: density 2.75 and 18 dp give 49.5, which rounds
     * to 50 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private boolean landscape() { return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; }
    /**
     * The corner radius is given in dp and converted, so rounded cards look the same across
     * densities.
     */
    private GradientDrawable bg(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    /**
     * The size is in sp, the default unit of setTextSize. Each text view gets 4 dp of vertical
     * padding that callers sometimes clear.
     */
    private TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(4), 0, dp(4)); return view; }
    private TextView label(String value) { TextView view = text(value, 12, MUTED); view.setTypeface(null, Typeface.BOLD); return view; }
    /**
     * Primary buttons are teal with white text; others are pale with ink text. The label doubles
     * as the content description until a caller replaces it, and the height is at least 52 dp.
     */
    private Button button(String value, Runnable action, boolean primary) { Button button = new Button(this); button.setText(value); button.setAllCaps(false); button.setTextSize(16); button.setMinHeight(dp(52)); button.setTextColor(primary ? WHITE : INK); button.setBackground(bg(primary ? TEAL : PALE, 14)); button.setContentDescription(value); button.setOnClickListener(view -> action.run()); return button; }
    /**
     * Full-width child with a 10 dp gap below, used for stacked form rows.
     */
    private void block(LinearLayout parent, View view) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = dp(10); parent.addView(view, params); }
    private LinearLayout row() { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); return row; }
    /**
     * Width 0 with weight 1, so every cell added to a row shares its width equally, with 3 dp
     * margins on both sides.
     */
    private void cell(LinearLayout row, View view) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.setMargins(dp(3), 0, dp(3), 0); row.addView(view, params); }
    /**
     * Compact cards use a 2 dp gap so two cards fit side by side in one row.
     */
    private void cardBlock(LinearLayout parent, View view, boolean compact) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = dp(compact ? 2 : 10); parent.addView(view, params); }
    /**
     * Counter titles and trigger inputs are excluded from autofill.
     */
    private EditText counterInput() { EditText input = new EditText(this); input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); return input; }
    // Quantity fields never take part in autofill, even when the framework asks.
    private EditText quantityInput() { EditText input = new EditText(this) { @Override public int getAutofillType() { return AUTOFILL_TYPE_NONE; } @Override public void autofill(AutofillValue value) { } @Override public AutofillValue getAutofillValue() { return null; } }; input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); return input; }
    /**
     * Excludes the whole dialog window and all its children from autofill. The window can be null
     * before the dialog is created, hence the check.
     */
    private void excludeCounterDialogAutofill(AlertDialog dialog) { if (dialog.getWindow() != null) dialog.getWindow().getDecorView().setImportantForAutofill( View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); }
    /**
     * Called before each screen is built so pause, refresh and setMicLevel stop writing into views
     * of the previous screen. Clearing latestHeard leaves the heard-save button disabled until new
     * final speech arrives.
     */
    private void clearViewReferences() { headerMore = null; allowance = null; heard = null; status = null; total = tallyCaption = null; listen = null; addTriggerButton = null; minusButton = null; okayButton = null; sampleButton = null; wordChoices = null; triggerInput = null; micMeter = null; micLevel = null; heardSave = null; latestHeard = ""; totals.clear(); captions.clear(); minuses.clear(); pluses.clear(); counterCards.clear(); counterSwitches.clear(); onSummary = null; }

    /**
     * Every full screen starts here. Ads are detached from the old root, any startup animation or
     * upgrade screen is closed, and view references are cleared. Callers then add their content to
     * body and, for controls pinned at the bottom, to root.
     */
    private void scaffold(String title) { ads.screen(null); dismissStartup(); if (upgrade != null) { upgrade.close(); upgrade = null; } clearViewReferences();
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(WHITE); int side = landscape() ? 12 : 18, top = landscape() ? 6 : 12; root.setPadding(dp(side), dp(top), dp(side), dp(top));
        // System window insets are added to the base padding, which is captured from the
        // orientation when the screen is built.
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(dp(side) + insets.getSystemWindowInsetLeft(), dp(top) + insets.getSystemWindowInsetTop(),
                dp(side) + insets.getSystemWindowInsetRight(), dp(top) + insets.getSystemWindowInsetBottom()); return insets; });
        LinearLayout header = row(); header.setGravity(Gravity.CENTER_VERTICAL); TextView heading = text(title, landscape() ? 22 : 30, INK); heading.setTypeface(null, Typeface.BOLD);
        // In landscape the heading shrinks and is cut to one line with an ellipsis, so the
        // overflow button keeps its 44 dp.
        if (landscape()) { heading.setSingleLine(true); heading.setEllipsize(TextUtils.TruncateAt.END); } cell(header, heading); headerMore = button("\u22ee", this::more, false);
        headerMore.setBackgroundColor(Color.TRANSPARENT); headerMore.setContentDescription("More options"); header.addView(headerMore, new LinearLayout.LayoutParams(dp(44), dp(44))); root.addView(header);
        LinearLayout identity = row(); identity.setGravity(Gravity.CENTER_VERTICAL); TextView by = text("by", 12, MUTED); by.setPadding(0, 0, dp(6), 0); identity.addView(by);
        // The store_branding boolean resource picks the brand view size: 72×20 dp when set,
        // otherwise 106×17 dp.
        View brand = DisplayBrand.header(this); boolean store = getResources().getBoolean(R.bool.store_branding);
        identity.addView(brand, new LinearLayout.LayoutParams(dp(store ? 72 : 106), dp(store ? 20 : 17)));
        // Landscape inserts the brand row into the header at index 1, after the heading, to save a
        // line of height; portrait stacks it below.
        if (landscape()) { headerMore.setMinHeight(dp(44)); header.addView(identity, 1, new LinearLayout.LayoutParams(-2, -2)); }
        else block(root, identity);
        // body sits in a weighted ScrollView, so any views callers add to root afterwards stay
        // pinned below the scroll area. requestApplyInsets makes the new root's insets listener
        // run.
        VariantHooks.banner(root); addDemoBanner(); mainScroll = new ScrollView(this); mainScroll.setFillViewport(true); root.addView(mainScroll, new LinearLayout.LayoutParams(-1, 0, 1)); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); mainScroll.addView(body); setContentView(root); root.requestApplyInsets(); }
    /**
     * Points active and the cached counter, session and trigger book at the same id, then stores
     * the choice.
     */
    private void selectCounter(long id) { active = id; selected = db.counter(id); session = db.get(id); triggers = selected.triggers; saveActive(); }
    /**
     * A counter takes tallies only when it is switched on and the store allows it under the
     * current capacity.
     */
    private boolean usable(TallyStore.Counter counter) { return counter.enabled && db.allowed(counter); }
    private List<TallyStore.Counter> licensedCounters() { List<TallyStore.Counter> out = new ArrayList<>(); for (TallyStore.Counter counter : db.counters()) if (db.allowed(counter)) out.add(counter); return out; }
    /**
     * Reads the cached counters list, so the answer reflects the last db.counters() load and not
     * any later store change.
     */
    private boolean anyOn() { for (TallyStore.Counter counter : counters) if (usable(counter)) return true; return false; }
    /**
     * With exactly one counter the action runs at once without a dialog. Items follow
     * db.counters() order, and the chosen index maps back to that list.
     */
    private void chooseCounter(String title, LongConsumer action) { List<TallyStore.Counter> choices = db.counters(); String[] names = new String[choices.size()]; for (int i = 0; i < choices.size(); i++) names[i] = choices.get(i).title; if (choices.size() == 1) { action.accept(choices.get(0).sessionId); return; }
        new AlertDialog.Builder(this).setTitle(title).setItems(names, (dialog, i) -> action.accept(choices.get(i).sessionId)).setNegativeButton("Cancel", null).show(); }
    /**
     * Only counters the store allows are offered, because setup edits are refused for read-only
     * counters.
     */
    private void chooseSetup() { pause("Microphone off"); List<TallyStore.Counter> choices = licensedCounters(); String[] names = new String[choices.size()];
        for (int i = 0; i < names.length; i++) names[i] = choices.get(i).title; if (choices.size() == 1) { selectCounter(choices.get(0).sessionId); showSetup(); return; }
        new AlertDialog.Builder(this).setTitle("Set up counter").setItems(names, (dialog, i) -> { selectCounter(choices.get(i).sessionId); showSetup(); })
            .setNegativeButton("Cancel", null).show(); }
    /**
     * The positive button's listener is replaced in onShow so that an invalid title keeps the
     * dialog open and shows the store's error on the input.
     */
    private void editWorkspace() { pause("Microphone off"); EditText input = counterInput(); input.setSingleLine(true); input.setText(db.workspaceTitle()); input.setSelectAllOnFocus(true);
        input.setContentDescription("Workspace title"); AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Workspace title").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create(); excludeCounterDialogAutofill(dialog);
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { try { db.workspaceTitle(input.getText().toString()); dialog.dismiss(); showCounter(); } catch (RuntimeException error) { input.setError(error.getMessage()); } })); dialog.show(); }
    /**
     * A new counter becomes active and setup opens at once so it can get its own trigger words.
     * Store errors, such as reaching capacity, are shown as messages.
     */
    private void addCounter() { pause("Microphone off"); try { long id = db.addCounter(); selectCounter(id); showSetup(); message("New counter created. Add its own trigger words."); } catch (RuntimeException error) { message(error.getMessage()); } }
    /**
     * wasRunning is read before pause, because pause clears running. A failed write reloads the
     * saved state; if even that fails, every counting control is disabled.
     */
    private void toggleCounter(long id) { boolean wasRunning = running; pause("Microphone off"); try { TallyStore.Counter current = db.counter(id); db.enabled(id, !current.enabled); }
        catch (RuntimeException error) { try { reloadCounterUse(); message("Could not finish switching. Saved state is shown; microphone is off."); } catch (RuntimeException reloadFailure) { disableCounterUse(); message("Counter state could not be confirmed. Open Saved counts and return before counting."); } return; }
        // Listening resumes only if it was on before the switch and some counter is still on.
        // Switching a counter on while paused does not start the microphone.
        try { reloadCounterUse(); if (wasRunning && anyOn()) beginCounting();
        } catch (RuntimeException reloadFailure) { disableCounterUse(); message("Counter setting saved. Open Saved counts and return to reload the controls."); } }
    /**
     * applyingCounterUse stays true while setChecked runs, so the switch listeners do not call
     * toggleCounter again. The finally block resets it even if a view update throws.
     */
    private void reloadCounterUse() { counters = db.counters(); applyingCounterUse = true; try { for (TallyStore.Counter counter : counters) { LinearLayout card = counterCards.get(counter.sessionId); if (card != null) card.setBackground(bg(counter.enabled ? PALE : 0xfff4f6f5, 16));
        Switch toggle = counterSwitches.get(counter.sessionId); if (toggle != null) { toggle.setChecked(counter.enabled); toggle.setText(counter.enabled ? "On" : "Off"); toggle.setEnabled(db.allowed(counter)); } } } finally { applyingCounterUse = false; }
        if (onSummary != null) onSummary.setText(counters.size() + " counters · " + onCount() + " on"); refresh(); updateListenButton(); if (status != null) status.setText(anyOn() ? "Microphone off" : "All counters off · switch one on"); }
    /**
     * Leaves the screen inert until it is rebuilt: every plus, minus, switch and the listen button
     * are disabled. showCounter or another screen creates fresh controls.
     */
    private void disableCounterUse() { pause("Counter state unavailable · reopen counting screen"); for (Button button : minuses.values()) button.setEnabled(false);
        for (Button button : pluses.values()) button.setEnabled(false); for (Switch toggle : counterSwitches.values()) toggle.setEnabled(false); if (listen != null) { listen.setEnabled(false); listen.setAlpha(0.4f); } }
    /**
     * The ads privacy listener and the help dialog both call this. The negative button is shown
     * only while the ads layer reports that a privacy choice is required.
     */
    private void updateAdPrivacyEntry() { if (adPrivacyDialog == null) return; Button button = adPrivacyDialog.getButton(AlertDialog.BUTTON_NEGATIVE); if (button != null) button.setVisibility(ads.privacyRequired() ? View.VISIBLE : View.GONE); }
    /**
     * The license is null in the demo, so the capacity test is false there. The last argument is
     * true once no startup animation is shown or it has finished.
     */
    private void updateAds() { ads.state(visible, adOnline, license != null && license.capacity() == 1, startup == null || startup.complete()); }
    private void dismissStartup() { if (startup != null) { startup.dismiss(); startup = null; } }

    private void showCounter() { showCounter(false); }
    // keepListening is used when returning from fullscreen so an active microphone stays on.
    private void showCounter(boolean keepListening) { String state = "Microphone off"; if (!keepListening) pause("Microphone off"); focus.exit(); applyFocusImmersion(false); setup = false; draft = null;
        // When returning from fullscreen with the microphone on, the counter is re-read without
        // selectCounter, so saveActive does not run.
        if (keepListening) { selected = db.counter(active); session = db.get(active); triggers = selected.triggers; } else selectCounter(active);
        // Counters are loaded before scaffold because the summary, cards and add button below all
        // read this list.
        counters = db.counters(); scaffold(APP_NAME); ads.screen(root); updateAds();
        // The fullscreen icon is inserted just before the overflow button, so it sits to its left
        // in the header.
        LinearLayout header = (LinearLayout) headerMore.getParent(); header.addView(iconButton(R.drawable.ic_expand, "Open last fullscreen counters", this::reopenFocus), header.indexOfChild(headerMore), new LinearLayout.LayoutParams(dp(44), dp(44)));
        Button workspace = button(db.workspaceTitle() + "  \u270e", this::editWorkspace, false); workspace.setTextSize(20); workspace.setBackgroundColor(Color.TRANSPARENT); workspace.setContentDescription("Edit workspace title: " + db.workspaceTitle()); block(body, workspace);
        onSummary = text(counters.size() + " counters · " + onCount() + " on · capacity " + db.capacity(), 12, MUTED); block(body, onSummary);
        // The upgrade entry is labelled with the tier name for the current capacity; the demo has
        // no plan entry.
        if (!reviewerDemo()) block(body, button(TierQuote.name(db.capacity()), this::showUpgrade, false));
        // Compact mode puts two cards in each row. Example with 3 counters: row one holds cards 0
        // and 1, and row two holds card 2 and a filler Space.
        boolean compact = counters.size() > 1; LinearLayout line = null;
        for (int i = 0; i < counters.size(); i++) { TallyStore.Counter counter = counters.get(i); TallyStore.Session item = db.get(counter.sessionId);
            if (!compact || i % 2 == 0) { line = row(); line.setBaselineAligned(false); block(body, line); }
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(10), dp(8), dp(10), dp(10)); card.setBackground(bg(counter.enabled ? PALE : 0xfff4f6f5, 16)); counterCards.put(counter.sessionId, card);
            // Allowed counters open setup. Read-only counters beyond capacity open a details
            // dialog instead, so their data stays viewable.
            Button title = button(counter.title + (db.allowed(counter) ? "  \u270e" : " · Read only"), () -> { selectCounter(counter.sessionId); if (db.allowed(counter)) showSetup(); else showSessionDetails(db.get(counter.sessionId)); }, false);
            title.setTextSize(compact ? 14 : 21); title.setMinWidth(0); title.setPadding(0, 0, 0, 0); title.setMinHeight(dp(44)); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setBackgroundColor(Color.TRANSPARENT);
            title.setContentDescription((db.allowed(counter) ? "Set up " : "View saved counts for ") + counter.title);
            // Starts at "0"; refresh at the end of showCounter writes the real total. Auto-size
            // keeps large totals on one line, between 12 and 32 sp when compact or 18 and 100 sp
            // otherwise.
            TextView value = text("0", compact ? 32 : 100, INK); value.setGravity(compact ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER); value.setTypeface(null, Typeface.BOLD); value.setSingleLine(true);
            value.setAutoSizeTextTypeUniformWithConfiguration(compact ? 12 : 18, compact ? 32 : 100, 2, TypedValue.COMPLEX_UNIT_SP); value.setContentDescription(counter.title + " total"); totals.put(counter.sessionId, value);
            LinearLayout titleRow = row(); titleRow.setGravity(Gravity.CENTER_VERTICAL); titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1)); cardBlock(card, titleRow, compact); cardBlock(card, value, compact);
            // The caption is attached only in single-card layout, but it is put in the captions
            // map in both cases, and refresh updates it either way.
            TextView caption = text("", 12, MUTED); caption.setGravity(Gravity.CENTER); captions.put(counter.sessionId, caption); if (!compact) block(card, caption);
            Switch toggle = new Switch(this); toggle.setText(counter.enabled ? "On" : "Off"); toggle.setTextColor(MUTED); toggle.setMinHeight(dp(44)); toggle.setChecked(counter.enabled); toggle.setContentDescription("Use " + counter.title);
            // Disabled for counters beyond capacity, so the switch cannot turn on a read-only
            // counter.
            toggle.setOnCheckedChangeListener((v, checked) -> { if (!applyingCounterUse) toggleCounter(counter.sessionId); }); counterSwitches.put(counter.sessionId, toggle); cardBlock(card, toggle, compact); toggle.setEnabled(db.allowed(counter));
            LinearLayout actions = row();
            // The step is captured when the card is built; a changed step shows only after the
            // screen is rebuilt, which setup's Save & return does.
            Button minus = button("\u2212 " + item.step, () -> changeCounter(counter.sessionId, -item.step, "manual subtract"), false); minus.setTextSize(compact ? 17 : 27); minus.setPadding(dp(2), 0, dp(2), 0); minus.setMinWidth(0);
            minus.setContentDescription("Subtract " + item.step + " from " + counter.title); cell(actions, minus); minuses.put(counter.sessionId, minus);
            Button plus = button("+ " + item.step, () -> changeCounter(counter.sessionId, item.step, "manual tally"), true); plus.setTextSize(compact ? 17 : 27); plus.setPadding(dp(2), 0, dp(2), 0); plus.setMinWidth(0);
            plus.setContentDescription("Add " + item.step + " to " + counter.title); cell(actions, plus); pluses.put(counter.sessionId, plus);
            cardBlock(card, actions, compact); cell(line, card);
            // An odd last card in compact mode gets a Space beside it, so it keeps half width
            // instead of stretching across the row.
            if (compact && i == counters.size() - 1 && i % 2 == 0) cell(line, new Space(this)); }
        // Disabled once the counter count reaches capacity.
        Button add = button("+ Add counter", this::addCounter, false); add.setEnabled(counters.size() < db.capacity()); block(body, add);
        // Landscape builds its own control layout. Portrait adds the heard row, listen button,
        // status, allowance and meter to root below the scroll area so they stay visible.
        if (landscape()) addLandscapeCounterControls();
        else { addHeardRow(root); heard.setMaxLines(2); heard.setEllipsize(TextUtils.TruncateAt.END);
            // A fresh listen button per screen. updateListenButton sets its icon, description and
            // enabled state from running and anyOn().
            listen = new ImageButton(this); listen.setBackground(bg(TEAL, 16)); listen.setColorFilter(WHITE); listen.setPadding(dp(16), dp(16), dp(16), dp(16)); listen.setScaleType(ImageView.ScaleType.FIT_CENTER);
            listen.setOnClickListener(v -> { if (running) pause("Microphone off"); else beginCounting(); }); updateListenButton(); root.addView(listen, new LinearLayout.LayoutParams(-1, dp(56)));
            // state stays "Microphone off" unless keepListening kept a run going.
            if (anyOn()) { if (running) state = "Listening · all On counters"; } else state = "All counters off · switch one on";
            status = text(state, 12, MUTED); status.setGravity(Gravity.CENTER); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status);
            // The hidden meter is created inside body and then moved to root just above the action
            // row. Its level text is created but never attached, yet setMicLevel still updates it.
            addAllowance(); addMicMeter(true); body.removeView(micMeter); root.addView(micMeter, new LinearLayout.LayoutParams(-1, dp(5)));
            LinearLayout actions = row(); cell(actions, button("Set up \u2197", this::chooseSetup, false)); cell(actions, button("Reset", this::resetSession, false)); root.addView(actions); }
        // Fills totals, captions and button states for every card built above.
        refresh(); }
    // Wide landscape screens get a side column for listening controls; narrow ones keep a single row.
    private void addLandscapeCounterControls() { boolean wide = getResources().getConfiguration().screenWidthDp >= 600; LinearLayout side = root, content = body;
        // mainScroll must be removed from root before it is added to the split row, since a view
        // can have only one parent.
        if (wide) { root.removeView(mainScroll); LinearLayout split = row(); split.setBaselineAligned(false); root.addView(split, new LinearLayout.LayoutParams(-1, 0, 1)); split.addView(mainScroll, new LinearLayout.LayoutParams(0, -1, 1));
            side = new LinearLayout(this); side.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(184), -1); params.leftMargin = dp(12); split.addView(side, params); }
        listen = new ImageButton(this); listen.setBackground(bg(TEAL, 16)); listen.setColorFilter(WHITE); listen.setPadding(dp(16), dp(16), dp(16), dp(16)); listen.setScaleType(ImageView.ScaleType.FIT_CENTER);
        listen.setOnClickListener(v -> { if (running) pause("Microphone off"); else beginCounting(); }); updateListenButton();
        if (wide) side.addView(listen, new LinearLayout.LayoutParams(-1, dp(56)));
        else { LinearLayout controls = row(); controls.setGravity(Gravity.CENTER_VERTICAL); controls.addView(listen, new LinearLayout.LayoutParams(dp(56), dp(56))); cell(controls, button("Set up \u2197", this::chooseSetup, false)); cell(controls, button("Reset", this::resetSession, false)); side.addView(controls); }
        // The status text is picked from the same three cases as in portrait: all off, listening,
        // or microphone off.
        status = text(anyOn() ? running ? "Listening · all On counters" : "Microphone off" : "All counters off · switch one on", 12, MUTED); status.setGravity(Gravity.CENTER); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // As in portrait, the thin meter is made inside body and then moved, here into the side
        // column.
        addMicMeter(true); body.removeView(micMeter); side.addView(micMeter, new LinearLayout.LayoutParams(-1, dp(5)));
        // On wide screens status, allowance, heard row and buttons go into their own scrolling
        // column under the meter. Otherwise content stays body, so they join the main scroll.
        if (wide) { ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); side.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); scroll.addView(content); }
        // The allowance line appears only on the free plan, where offline tallies are limited.
        content.addView(status); if (db.free()) content.addView(allowance = text(db.allowanceStatus(), 11, MUTED));
        addHeardRow(content); heard.setMaxLines(2); heard.setEllipsize(TextUtils.TruncateAt.END);
        if (wide) { block(content, button("Set up \u2197", this::chooseSetup, false)); block(content, button("Reset", this::resetSession, false)); } }
    /**
     * A transparent icon button with a tooltip and a content description, tinted ink, used in
     * headers and the fullscreen bar.
     */
    private ImageButton iconButton(int icon, String description, Runnable action) { ImageButton button = new ImageButton(this); button.setImageResource(icon); button.setContentDescription(description); button.setTooltipText(description); button.setColorFilter(INK); button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(11), dp(11), dp(11), dp(11)); button.setScaleType(ImageView.ScaleType.FIT_CENTER); button.setOnClickListener(view -> action.run()); return button; }
    /**
     * The demo keeps the selection in memory so nothing persists. Otherwise it is committed, and a
     * failed commit only warns.
     */
    private void saveFocusSelection() { if (reviewerDemo()) { demoFocusSelection = focus.encode(); return; }
        if (!getPreferences(MODE_PRIVATE).edit().putString(FOCUS_SELECTION_PREF, focus.encode()).commit()) message("Fullscreen selection could not be saved for next time. Your counters are unchanged."); }
    /**
     * Only counters the store allows can appear in fullscreen.
     */
    private void reopenFocus() { try { counters = db.counters(); List<Long> allowed = new ArrayList<>(); for (TallyStore.Counter counter : counters) if (db.allowed(counter)) allowed.add(counter.sessionId);
            // getAll().get is used instead of getString, so a non-string value under the key
            // becomes "" instead of throwing ClassCastException.
            Object saved = reviewerDemo() ? demoFocusSelection : getPreferences(MODE_PRIVATE).getAll().get(FOCUS_SELECTION_PREF);
            // The counting-screen scroll position is saved before renderFocus replaces the content
            // view, so exitFocus can restore it.
            focus.reopen(saved instanceof String ? (String) saved : "", active, allowed); mainScrollY = mainScroll == null ? 0 : mainScroll.getScrollY(); renderFocus(); saveFocusSelection(); }
        catch (RuntimeException error) { focus.exit(); applyFocusImmersion(false); pause("Fullscreen could not open");
            try { showCounter(); message("Fullscreen could not open. Saved counters are preserved."); }
            catch (RuntimeException restoreFailure) { TextView fallback = text("Counting screen could not be restored. Close and reopen EchoTally. No records were cleared.", 16, INK); fallback.setPadding(dp(20), dp(30), dp(20), dp(30)); setContentView(fallback); } } }
    /**
     * showCounter(true) keeps an active run going. The scroll position is restored in a posted
     * task, after the rebuilt layout has been measured.
     */
    private void exitFocus() { if (!focus.expanded()) return; focus.exit(); applyFocusImmersion(false); showCounter(true); if (mainScroll != null) mainScroll.post(() -> mainScroll.scrollTo(0, mainScrollY)); }
    /**
     * The current system UI flags are saved only on the first enable, so repeated calls from
     * onWindowFocusChanged do not overwrite them with immersive flags.
     */
    private void applyFocusImmersion(boolean enabled) { View decor = getWindow().getDecorView(); if (enabled && !immersive) normalSystemUi = decor.getSystemUiVisibility();
        // API 30+ hides the system bars through the insets controller and lets a swipe show them
        // briefly. Bars are shown again only if immersion was really on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { WindowInsetsController controller = getWindow().getInsetsController(); if (controller != null) { if (enabled) { controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); controller.hide(WindowInsets.Type.systemBars()); } else if (immersive) controller.show(WindowInsets.Type.systemBars()); } }
        else if (enabled) decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        else if (immersive) decor.setSystemUiVisibility(normalSystemUi);
        // While fullscreen is open on API 33+, a back callback that exits fullscreen is
        // registered. It is removed on exit, so back then falls through to modernBack or
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { if (enabled && focusBack == null) { focusBack = this::exitFocus; getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, focusBack); }
            else if (!enabled && focusBack != null) { getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(focusBack); focusBack = null; } }
        // requestApplyInsets makes root pad for whichever bars are now visible.
        immersive = enabled; if (root != null) root.requestApplyInsets(); }
    /**
     * While voiceState starts with "Preparing" or "Loading", the status reports that the
     * microphone is being prepared and not yet listening.
     */
    private String focusStatus() { if (!anyOn()) return "All counters off"; if (!running) return "Microphone off · all On counters";
        if (!voiceState.startsWith("Preparing") && !voiceState.startsWith("Loading")) return "Listening · all On counters"; return "Preparing microphone · all On counters"; }
    /**
     * The measured size is reset to -1 so the layout listener builds the grid on its first pass.
     * No scroll view is used; the grid must fit the screen.
     */
    private void renderFocus() { ads.screen(null); clearViewReferences(); focusHeight = -1; focusWidth = -1; root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(WHITE); root.setPadding(dp(8), dp(6), dp(8), dp(6));
        // On API 30+ the padding also covers the display cutout, so cards stay clear of a notch.
        root.setOnApplyWindowInsetsListener((view, insets) -> { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); view.setPadding(dp(8) + bars.left, dp(6) + bars.top, dp(8) + bars.right, dp(6) + bars.bottom); return insets; }
            view.setPadding(dp(8) + insets.getSystemWindowInsetLeft(), dp(6) + insets.getSystemWindowInsetTop(), dp(8) + insets.getSystemWindowInsetRight(), dp(6) + insets.getSystemWindowInsetBottom()); return insets; });
        VariantHooks.banner(root); addDemoBanner(); LinearLayout bar = row(); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(iconButton(R.drawable.ic_exit_focus, "Exit fullscreen", this::exitFocus), new LinearLayout.LayoutParams(dp(44), dp(44)));
        // The bar shows how many counters are selected, with "counter" or "counters" depending on
        // that number.
        TextView count = text(focus.visible().size() + " counter" + (focus.visible().size() == 1 ? "" : "s"), 12, MUTED); count.setPadding(dp(4), 0, 0, 0); bar.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
        // Same start and pause toggle as on the counting screen, so listening continues across
        // fullscreen.
        listen = iconButton(R.drawable.ic_play, "Start listening for all On counters", () -> { if (running) pause("Microphone off"); else beginCounting(); }); listen.setBackground(bg(TEAL, 24)); listen.setColorFilter(WHITE); bar.addView(listen, new LinearLayout.LayoutParams(dp(44), dp(44)));
        bar.addView(iconButton(R.drawable.ic_focus_grid, "Choose counters shown in fullscreen", this::pickFocusCounters), new LinearLayout.LayoutParams(dp(44), dp(44))); root.addView(bar, new LinearLayout.LayoutParams(-1, dp(48)));
        // The grid takes all height left between the bar and the status line; its measured size
        // drives the layout plan.
        focusGrid = new LinearLayout(this); focusGrid.setOrientation(LinearLayout.VERTICAL); root.addView(focusGrid, new LinearLayout.LayoutParams(-1, 0, 1));
        status = text(focusStatus(), 11, MUTED); status.setPadding(0, dp(4), 0, 0); status.setGravity(Gravity.CENTER); status.setSingleLine(true); status.setEllipsize(TextUtils.TruncateAt.END); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status, new LinearLayout.LayoutParams(-1, dp(22)));
        addAllowance();
        // The grid is rebuilt only when its measured size changes.
        focusGrid.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (focus.expanded() && focusGrid == view) { int width = right - left; if (width != focusWidth || bottom - top != focusHeight) { focusWidth = width; focusHeight = bottom - top;
            // Any failure while filling, such as a selected counter that has disappeared, replaces
            // the grid with a message and stops listening.
            try { fillFocusGrid(); } catch (RuntimeException error) { pause("Counters unavailable · check saved counts"); focusGrid.removeAllViews(); focusGrid.addView(text("Counters could not be displayed. Exit fullscreen and check Saved counts.", 16, INK)); } } } });
        // Immersion is applied after setContentView so the insets listener of the new root gets
        // the changed insets.
        setContentView(root); applyFocusImmersion(true); root.requestApplyInsets(); updateListenButton(); }
    /**
     * Clears the value and button maps so refresh touches only the cards built here. Sizes are
     * converted from px to dp for the plan; for example, 1080 px at density 2.625 gives 411 dp.
     */
    private void fillFocusGrid() { totals.clear(); captions.clear(); minuses.clear(); pluses.clear(); focusGrid.removeAllViews(); float density = getResources().getDisplayMetrics().density; boolean single = focus.visible().size() == 1;
        // One counter uses the single-card plan. Several counters also pass the measured heights
        // of the title and of the smallest count text, so the plan can decide whether every cell
        // fits.
        FocusLayout.Plan plan = single ? FocusLayout.plan(1, (int) (focusWidth / density), (int) (focusHeight / density)) : FocusLayout.plan(focus.visible().size(), (int) (focusWidth / density), (int) (focusHeight / density), focusTextHeight(FocusLayout.MULTI_TITLE_SP), focusTextHeight(FocusLayout.MULTI_COUNT_MIN_SP));
        // When the plan does not fit, a warning fills the grid and no cards are built.
        if (!plan.fits) { TextView warning = text("This screen needs more space for all selected counters. Choose fewer counters or rotate the phone.", 16, INK); warning.setGravity(Gravity.CENTER); focusGrid.addView(warning, new LinearLayout.LayoutParams(-1, -1)); return; }
        int next = 0;
        // Each row has equal weight, so the rows split the grid height evenly; a gap is added
        // above every row but the first.
        for (int r = 0; r < plan.rows; r++) { LinearLayout line = row(); line.setBaselineAligned(false); LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, 0, 1); if (r > 0) lineParams.topMargin = dp(FocusLayout.GAP); focusGrid.addView(line, lineParams);
            for (int c = 0; c < plan.columns; c++) { View cellView;
                // Each id is looked up in the cached counters list. If it is missing, the
                // exception goes to the layout listener, which shows the error message.
                if (next < focus.visible().size()) { long id = focus.visible().get(next++); TallyStore.Counter found = null; for (TallyStore.Counter counter : counters) if (counter.sessionId == id) found = counter;
                    if (found == null) throw new IllegalStateException("Selected counter is unavailable."); cellView = focusCard(found, single, plan.titleHeight); }
                else cellView = new Space(this);
                // Cells beyond the selected counters are filled with Space so the last row keeps
                // equal column widths.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1); if (c > 0) params.leftMargin = dp(FocusLayout.GAP); line.addView(cellView, params); } }
        refresh(); }
    /**
     * Returns a bold line height in dp, rounded up plus one. Example: ascent -30, descent 8,
     * leading 0 at density 2 gives 38 / 2 = 19, then 20.
     */
    private int focusTextHeight(int size) { TextView probe = text("", size, INK); probe.setTypeface(null, Typeface.BOLD); probe.setIncludeFontPadding(false); Paint.FontMetricsInt metrics = probe.getPaint().getFontMetricsInt();
        return (int) Math.ceil((metrics.descent - metrics.ascent + metrics.leading) / getResources().getDisplayMetrics().density) + 1; }
    /**
     * A single counter gets a white card. In a grid, on and off counters differ by background, and
     * off counters' totals use the muted colour.
     */
    private View focusCard(TallyStore.Counter counter, boolean single, int titleHeight) { TallyStore.Session item = db.get(counter.sessionId); LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(6), dp(4), dp(6), dp(4)); card.setBackground(bg(single ? WHITE : counter.enabled ? PALE : 0xfff4f6f5, 12));
        TextView title = text(counter.title, single ? 28 : 13, INK); title.setPadding(0, 0, 0, 0); title.setTypeface(null, Typeface.BOLD); title.setMaxLines(single ? 3 : 1); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setContentDescription(counter.title + (counter.enabled ? "" : " · Off")); title.setTooltipText(counter.title + (counter.enabled ? "" : " · Off"));
        TextView value = text("0", single ? 116 : 32, counter.enabled ? INK : MUTED); value.setPadding(0, 0, 0, 0); value.setTypeface(null, Typeface.BOLD); value.setSingleLine(true); value.setAutoSizeTextTypeUniformWithConfiguration(12, single ? 140 : 32, 1, TypedValue.COMPLEX_UNIT_SP); totals.put(counter.sessionId, value);
        // The single layout stacks a centred title, a value that takes the remaining height, and a
        // line with the step or "Off".
        if (single) { LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.CENTER); title.setGravity(Gravity.CENTER); value.setGravity(Gravity.CENTER);
            content.addView(title, new LinearLayout.LayoutParams(-1, -2)); content.addView(value, new LinearLayout.LayoutParams(-1, 0, 1)); TextView detail = text(counter.enabled ? item.step + " per tally" : "Off", 13, MUTED); detail.setGravity(Gravity.CENTER); content.addView(detail); card.addView(content, new LinearLayout.LayoutParams(-1, 0, 1)); }
        else { LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); title.setGravity(Gravity.CENTER); title.setTextSize(FocusLayout.MULTI_TITLE_SP); title.setIncludeFontPadding(false); value.setGravity(Gravity.CENTER); value.setIncludeFontPadding(false); value.setAutoSizeTextTypeUniformWithConfiguration(FocusLayout.MULTI_COUNT_MIN_SP, 32, 1, TypedValue.COMPLEX_UNIT_SP);
            content.addView(title, new LinearLayout.LayoutParams(-1, dp(titleHeight))); content.addView(value, new LinearLayout.LayoutParams(-1, 0, 1)); card.addView(content, new LinearLayout.LayoutParams(-1, 0, 1)); }
        LinearLayout actions = row();
        // The fullscreen buttons call the same changeCounter as the counting screen, with the step
        // captured when the card was built.
        Button minus = focusAction("\u2212 " + item.step, "Subtract " + item.step + " from " + counter.title, () -> changeCounter(counter.sessionId, -item.step, "manual subtract"), false, single);
        Button plus = focusAction("+ " + item.step, "Add " + item.step + " to " + counter.title, () -> changeCounter(counter.sessionId, item.step, "manual tally"), true, single);
        minuses.put(counter.sessionId, minus); pluses.put(counter.sessionId, plus); actions.addView(minus, new LinearLayout.LayoutParams(0, -1, 1)); LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(0, -1, 1); plusParams.leftMargin = dp(6); actions.addView(plus, plusParams);
        // The action row is 76 dp tall for a single counter and 44 dp in the grid.
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, dp(single ? 76 : 44)); actionParams.topMargin = dp(2); card.addView(actions, actionParams); return card; }
    /**
     * Both the TextView minimum and the View minimum are set to the target size, because Button
     * honours both. Auto-size lets labels such as "− 1000" fit narrow cells.
     */
    private Button focusAction(String value, String description, Runnable action, boolean primary, boolean single) { Button button = button(value, action, primary); button.setContentDescription(description); button.setMinHeight(dp(FocusLayout.TARGET)); button.setMinimumHeight(dp(FocusLayout.TARGET)); button.setMinWidth(dp(FocusLayout.TARGET)); button.setMinimumWidth(dp(FocusLayout.TARGET));
        button.setPadding(dp(2), 0, dp(2), 0); button.setSingleLine(true); button.setAutoSizeTextTypeUniformWithConfiguration(11, single ? 28 : 16, 1, TypedValue.COMPLEX_UNIT_SP); button.setBackground(bg(primary ? INK : single ? PALE : WHITE, 10)); return button; }
    /**
     * The choice works on a draft and leaves the live selection alone until Apply. Apply is
     * enabled only while the draft can be applied, and that is checked again on click.
     */
    private void pickFocusCounters() { FocusSelection.Draft choice = focus.draft(); List<TallyStore.Counter> choices = licensedCounters(); String[] names = new String[choices.size()]; boolean[] checked = new boolean[choices.size()];
        for (int i = 0; i < names.length; i++) { names[i] = choices.get(i).title; checked[i] = choice.checked(choices.get(i).sessionId); }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Show in fullscreen").setMultiChoiceItems(names, checked, (d, i, isChecked) -> { choice.set(choices.get(i).sessionId, isChecked); ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(choice.canApply()); })
            .setNegativeButton("Cancel", null).setPositiveButton("Apply", null).create();
        // After Apply the fullscreen screen is rebuilt with the new selection and the selection is
        // saved for later launches.
        dialog.setOnShowListener(shown -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(choice.canApply()); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { if (!choice.canApply()) return; focus.apply(choice); dialog.dismiss(); renderFocus(); saveFocusSelection(); }); }); dialog.show(); }

    /**
     * Counts counters that are on and allowed, from the cached list.
     */
    private int onCount() { int total = 0; for (TallyStore.Counter counter : counters) if (usable(counter)) total++; return total; }
    /**
     * The listen button is disabled and dimmed when no counter is usable; its icon and state
     * description follow running.
     */
    private void updateListenButton() { if (listen == null) return; listen.setImageResource(running ? R.drawable.ic_pause : R.drawable.ic_play);
        String description = (running ? "Pause" : "Start") + " listening for all On counters"; listen.setContentDescription(description); listen.setTooltipText(description); listen.setSelected(running); listen.setEnabled(anyOn()); listen.setAlpha(anyOn() ? 1f : 0.4f); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) listen.setStateDescription(running ? "Listening" : "Microphone off"); }
    /**
     * Reads each counter's total, tally count and step from the store. Minus is enabled only when
     * the total holds at least one full step; for example, total 4 with step 5 disables it. Plus
     * needs the counter usable and the store's allowance open.
     */
    private void refresh() {
        updateAds(); for (TallyStore.Counter counter : counters) { long value = db.total(counter.sessionId); TallyStore.Session item = db.get(counter.sessionId); TextView t = totals.get(counter.sessionId); if (t != null) { t.setText(NumberFormat.getIntegerInstance().format(value));
        t.setContentDescription(counter.title + " total " + value + ", " + db.tallyCount(counter.sessionId) + " tallies, " + item.step + " per tally"); } TextView c = captions.get(counter.sessionId); if (c != null) c.setText(db.tallyCount(counter.sessionId) + " tallies · " + item.step + " per tally"); Button minus = minuses.get(counter.sessionId); if (minus != null) { minus.setEnabled(usable(counter) && value >= item.step); minus.setAlpha(minus.isEnabled() ? 1f : 0.4f); } Button plus = pluses.get(counter.sessionId); if (plus != null) { plus.setEnabled(usable(counter) && db.canAdd()); plus.setAlpha(plus.isEnabled() ? 1f : 0.4f); } }
    }
    /**
     * Only the free plan shows the allowance line, under the current screen's root.
     */
    private void addAllowance() { if (db.free()) { allowance = text(db.allowanceStatus(), 11, MUTED); allowance.setGravity(Gravity.CENTER); root.addView(allowance); } }
    /**
     * Records the network state for ads and tells the store, which may change the offline
     * allowance. Views are refreshed only on a visible counting screen, and a store failure stops
     * listening.
     */
    private void networkChanged(boolean online) { adOnline = online; updateAds(); try { db.networkValidated(online); if (!setup && visible) { refresh(); updateAllowance(); } } catch (RuntimeException error) { pause("Offline allowance unavailable"); message("Could not save offline allowance. Check counts and reset before continuing."); } }
    /**
     * Listening stops when the allowance runs out outside setup; setup recording never adds
     * tallies.
     */
    private void updateAllowance() { if (allowance != null) { allowance.setText(db.allowanceStatus()); allowance.setVisibility(db.free() ? View.VISIBLE : View.GONE); } if (!setup) { if (running && !db.canAdd()) pause("Offline limit reached · Reset or reconnect"); } }
    /**
     * An off counter returns false without saving. IllegalArgumentException text is shown except
     * in fullscreen, where a generic message is used instead.
     */
    private boolean changeCounter(long sessionId, long delta, String reason) { try { if (!db.counter(sessionId).enabled) return false; db.add(sessionId, delta, reason); }
        catch (RuntimeException error) { pause("Count not saved"); message(!focus.expanded() && error instanceof IllegalArgumentException ? error.getMessage() : "Count not saved. Check your total before continuing."); return false; }
        // The save has already happened here; a later failure in selection, refresh or feedback
        // only pauses and asks the user to check the total.
        try { selectCounter(sessionId); refresh(); updateAllowance(); feedback(); } catch (RuntimeException error) { pause("Count saved; check your total before continuing."); } return true; }
    /**
     * Feedback codes follow the setup spinner order: 0 beep and vibration, 1 beep, 2 vibration, 3
     * silent. The tone lasts 120 ms and the vibration 60 ms.
     */
    private void feedback() { if (session.feedback == 0 || session.feedback == 1) { ToneGenerator availableTone = tone; if (availableTone != null) availableTone.startTone(49, 120); } if (session.feedback == 0 || session.feedback == 2) { Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE); if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE)); } }
    /**
     * The first item picks one counter and resets it after confirmation; the second resets every
     * counter.
     */
    private void resetSession() { pause("Microphone off"); new AlertDialog.Builder(this).setTitle("Reset counts").setItems(new String[] { "Choose one counter", "All counters" }, (dialog, i) -> {
            if (i == 0) { chooseCounter("Reset counter", id -> confirmReset(id, this::showCounter)); return; }
            confirmResetCounters(); }).setNegativeButton("Cancel", null).show(); }
    /**
     * On success the counting screen is rebuilt from the store; on failure a message says the
     * records are kept.
     */
    private void confirmResetCounters() { new AlertDialog.Builder(this).setTitle("Reset all counters?").setMessage("Current tallies move to Archived counts. Titles, words, On/Off and session IDs stay saved.").setNegativeButton("Cancel", null).setPositiveButton("Reset", (dialog, i) -> { try { db.resetCounters(); showCounter(); } catch (RuntimeException error) { message("Reset did not finish. Records are preserved."); } }).show(); }
    /**
     * A null id resets all sessions. After the reset, session is re-read for the active counter
     * before done rebuilds the calling screen.
     */
    private void confirmReset(Long id, Runnable done) { pause("Paused"); new AlertDialog.Builder(this).setTitle(id == null ? "Reset all sessions?" : "Reset session " + id + "?").setMessage("Return tallies and units to zero without opening a new session. Previous tallies move to Archived counts. Saved trigger words and tally size stay unchanged.").setNegativeButton("Cancel", null).setPositiveButton("Reset", (dialog, i) -> { try { db.resetSessions(id); session = db.get(active); done.run(); } catch (RuntimeException error) { message("Reset did not finish. Check Saved counts; previous records are preserved."); } }).show(); }

    /**
     * Returns false without asking while the activity is hidden. Without permission it requests it
     * with request code 11 and returns false, so the user taps Play again once access is granted.
     */
    private boolean microphoneReady() { if (!visible) return false; if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return true; message("Allow microphone access, then tap Play again. Manual tally needs no microphone."); requestPermissions(new String[] { android.Manifest.permission.RECORD_AUDIO }, 11);
        return false; }
    /**
     * Checks run in order: offline allowance, at least one counter on, then at least one usable
     * counter with saved words.
     */
    private void beginCounting() { try { counters = db.counters(); if (!db.canAdd()) { pause("Offline limit reached · Reset or reconnect"); message(db.allowanceStatus()); return; }
        // Every counter gets an assignment, off or read-only ones included, with a flag telling
        // whether it is usable; the router builds its word set from these.
        if (!anyOn()) { pause("All counters off · switch one on"); return; } List<MultiCounterRoutes.Assignment> assignments = new ArrayList<>(); boolean configured = false; for (TallyStore.Counter counter : counters) { assignments.add(new MultiCounterRoutes.Assignment(counter.sessionId, usable(counter), counter.triggers.words())); if (usable(counter) && !counter.triggers.words().isEmpty()) configured = true; }
        // In fullscreen the user is told to exit. Otherwise setup opens so trigger words can be
        // saved.
        if (!configured) { String message; if (focus.expanded()) { pause("Listening is not ready"); message = "Exit fullscreen and review listening setup before using Play."; } else { chooseSetup(); message = "Save trigger words for an On counter first."; } message(message); return; }
        // Each run gets its own generation so callbacks from an earlier run are ignored.
        if (!microphoneReady()) return; lastVoiceError = ""; voiceState = "Preparing offline listener…"; running = true; long generation = ++runGeneration; MultiCounterRoutes router = new MultiCounterRoutes(assignments, generation); updateListenButton(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); voice.start(router.words(), fastCounting(), continuousCounting(), new VoiceEngine.Listener() {
            // A callback counts only while this run is going, setup is closed, the activity is
            // visible and no later start or pause has bumped the generation.
            private boolean current() { return running && !setup && visible && runGeneration == generation; }
            @Override public void state(String value) { if (current()) { voiceState = value; if (status != null) status.setText(focus.expanded() ? focusStatus() : value); } }
            @Override public void level(int percent) { if (current()) setMicLevel(percent); }
            // Partial speech goes to the partial row so the save icon stays disabled. Final speech
            // is stored as latestHeard so it can be saved as a trigger.
            @Override public void observed(String phrase, boolean finalSpeech) { if (current()) { String line = "“" + phrase + "” · " + (continuousCounting() ? "Continuous " : "Fast ") + (finalSpeech ? "speech ended; verify totals" : "partial; earlier counts saved; speech may change"); if (finalSpeech) setHeard(phrase, line); else setPartialHeard(line); } }
            @Override public void continuousStatus(String value) { if (current() && continuousCounting() && !value.isEmpty()) { voiceState = "Continuous · " + value; if (status != null) status.setText(focus.expanded() ? focusStatus() : voiceState); } }
            // A kind of "NONE" means there is no diagnostic. A stopped report pauses the run and
            // explains what happened. Other reports only update the status.
            @Override public void fastStatus(String kind, String value, String diagnostic, boolean stopped) { if (!current()) return; if (!kind.equals("NONE")) lastVoiceError = releaseName() + "\nLast Fast diagnostic (RAM only)\n" + kind + " · " + value + "\n" + diagnostic; if (stopped) { pause("Fast paused · " + kind + " · check totals"); setPartialHeard(value + " · check totals (" + kind + ")"); message(value + ". Earlier saved counts remain. Check and correct totals before tapping Play. Details: " + kind); } else { voiceState = kind.equals("NONE") ? "Fast · listening" : "Fast · " + value; if (status != null) status.setText(focus.expanded() ? focusStatus() : voiceState); } }
            // The router gets this run's generation, the id and the phrase. A DUPLICATE decision
            // returns without saving or showing anything.
            @Override public void finalized(long id, String phrase, TallyRules.VoiceGate.Decision decision, int occurrences) { if (!current()) return; MultiCounterRoutes.Result result = router.decide(generation, id, true, phrase); if (result.decision == TallyRules.VoiceGate.Decision.DUPLICATE) return; int saved = 0; String counterName = "";
                // All counter ids routed from one spoken sequence are saved in one batch call;
                // saved is the number of ids in that batch.
                try { if (!result.counters.isEmpty()) { db.addVoiceBatch(result.counters); saved = result.counters.size(); } }
                catch (RuntimeException error) { pause("Speech not saved · check totals"); message(error instanceof IllegalArgumentException ? error.getMessage() : "This spoken sequence could not be saved. Check totals before continuing."); String detail = "“" + phrase + "” · " + result.counters.size() + " tallies not saved; check totals"; if (fastCounting() || continuousCounting()) setPartialHeard(detail); else setHeard(phrase, detail); return; }
                if (saved > 0) {
                    // Feedback plays once for each saved id, and the last id in the batch becomes
                    // the active counter. Example: ids [3, 3, 5] give three signals and leave
                    // counter 5 active; the choice is stored once after the loop.
                    try { refresh(); updateAllowance(); for (long sessionId : result.counters) { session = db.get(sessionId); feedback(); active = sessionId; for (TallyStore.Counter counter : counters) if (counter.sessionId == sessionId) { selected = counter; triggers = counter.triggers; counterName = counter.title; } } saveActive(); }
                    catch (RuntimeException error) { pause("Count saved · check totals"); message("Count saved. Feedback or screen refresh failed; check totals before continuing."); return; }
                }
                // A MATCH line reports the number saved, the counter name and how many off
                // counters were ignored; other decisions report that no saved trigger sequence was
                // found.
                String detail = "“" + phrase + "” · " + (result.decision == TallyRules.VoiceGate.Decision.MATCH ? saved + " tallies saved" + (counterName.isEmpty() ? "" : " · " + counterName) + (result.ignored > 0 ? " · " + result.ignored + " off ignored" : "") : "not a saved trigger sequence");
                // Fast and Continuous runs show results in the partial row; standard runs store
                // the phrase as heard, so it can be saved.
                if (fastCounting() || continuousCounting()) setPartialHeard(detail); else setHeard(phrase, detail); }
            // result does nothing in a counting run; setup recording uses it instead.
            @Override public void error(String title, String detail) { if (current()) voiceError(title, detail); } @Override public void result(String value, TallyRules.VoiceGate.Decision decision, int count) { }
        }); }
        catch (RuntimeException error) { pause("Listening is not ready"); message(focus.expanded() ? "Listening could not start. Exit fullscreen and review your counters." : error.getMessage()); } }
    /**
     * Bumping the generation makes callbacks from the stopped run stale. Level -1 shows the meter
     * as off. In setup, the sample button is reset and Save & return enabled again.
     */
    private void pause(String reason) { runGeneration++; if (voice != null) voice.stop(); running = false; voiceState = reason; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); setMicLevel(-1); updateListenButton();
        if (status != null) status.setText(reason);
        if (setup && sampleButton != null) { sampleButton.setText("Record trigger words"); okayButton.setEnabled(true); renderWords(); } }
    /**
     * In fullscreen the heard row is not updated; the detail is kept in lastVoiceError for the
     * Voice details dialog.
     */
    private void voiceError(String primary, String detail) { pause(focus.expanded() ? "Microphone stopped · exit fullscreen for Voice details" : primary); lastVoiceError = releaseName() + "\n" + detail + "\nAndroid API " + Build.VERSION.SDK_INT; setHeard("", "Voice error · open More → Voice details"); }
    private void addMicMeter() { addMicMeter(false); }
    /**
     * The hidden variant adds a 5 dp bar and leaves the level text unattached; the setup variant
     * shows a 10 dp bar with its text.
     */
    private void addMicMeter(boolean hidden) { micLevel = text("Microphone level · off", 12, MUTED); if (!hidden) block(body, micLevel); micMeter = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        micMeter.setProgressTintList(ColorStateList.valueOf(TEAL)); micMeter.setProgressBackgroundTintList(ColorStateList.valueOf(PALE)); micMeter.setMax(100); micMeter.setProgress(0);
        micMeter.setContentDescription("Microphone level: off"); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(hidden ? 5 : 10)); params.bottomMargin = dp(8); body.addView(micMeter, params); }
    /**
     * Level bands: below 15 is quiet, 15 to 84 is signal, 85 and up is loud, and a negative value
     * means off. Example: 50 shows "50% · signal".
     */
    private void setMicLevel(int value) { if (micMeter == null || micLevel == null) return; String level = value < 0 ? "off" : value + "% · " + (value < 15 ? "quiet" : value < 85 ? "signal" : "loud");
        micMeter.setProgress(Math.max(0, value)); micMeter.setContentDescription("Microphone level: " + level); micLevel.setText("Microphone level · " + level); }
    private void addHeardRow() { addHeardRow(body); }
    /**
     * The heard text sits next to a save button that reviewHeardTrigger uses to turn the last
     * final phrase into a trigger.
     */
    private void addHeardRow(LinearLayout parent) { LinearLayout row = row(); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(8), 0, dp(8));
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.addView(label("LAST RECOGNIZED"));
        text.addView(heard = text("Waiting for words…", 16, INK)); cell(row, text); heardSave = new ImageButton(this); heardSave.setBackground(bg(PALE, 14)); heardSave.setPadding(dp(12), dp(12), dp(12), dp(12));
        heardSave.setScaleType(ImageView.ScaleType.FIT_CENTER); heardSave.setColorFilter(TEAL); heardSave.setOnClickListener(v -> reviewHeardTrigger());
        row.addView(heardSave, new LinearLayout.LayoutParams(dp(52), dp(52))); block(parent, row); refreshHeardSave(); }
    /**
     * Ignored while fullscreen is open. tag is the phrase a save would use; an empty tag keeps the
     * save button disabled.
     */
    private void setHeard(String tag, String value) { if (focus.expanded()) return; partialHeard = false; latestHeard = tag; if (heard != null) { heard.setText(value); heard.setContentDescription(value); } refreshHeardSave(); }
    /**
     * Marks the text as partial, so it cannot be saved as a trigger.
     */
    private void setPartialHeard(String value) { if (focus.expanded()) return; partialHeard = true; if (heard != null) { heard.setText(value); heard.setContentDescription(value); } refreshHeardSave(); }
    /**
     * Builds one gate from the words of every counter, duplicates removed, and checks whether the
     * last heard phrase already contains a saved trigger.
     */
    private boolean heardCovered() { Set<String> words = new LinkedHashSet<>(); for (TallyStore.Counter counter : db.counters()) words.addAll(counter.triggers.words()); return new VoskTriggerGate(words).decide(0, true, latestHeard).occurrences > 0; }
    /**
     * The button is enabled only for final speech that no saved trigger covers. Covered speech
     * shows a check icon; partial or empty speech shows it dimmed.
     */
    private void refreshHeardSave() { if (heardSave == null) return; boolean ready = !partialHeard && !latestHeard.isEmpty(), saved = ready && heardCovered(); String description = !ready ? "Save heard trigger: waiting for recognized words" : saved ? "Already covered by saved triggers" : "Review and save heard trigger"; heardSave.setImageResource(saved ? android.R.drawable.checkbox_on_background : android.R.drawable.ic_menu_save); heardSave.setContentDescription(description); heardSave.setTooltipText(description); heardSave.setEnabled(ready && !saved); heardSave.setAlpha(ready ? 1f : 0.4f); }
    /**
     * Partial, empty or already covered speech returns at once. Otherwise listening stops, and it
     * stays stopped after Save or Cancel.
     */
    private void reviewHeardTrigger() { if (partialHeard) return; String captured = latestHeard; if (captured.isEmpty() || heardCovered()) return; pause("Microphone off · tap " + (setup ? "Record trigger words" : "Play") + " to resume");
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(22), 0, dp(22), 0);
        block(content, text("Use 1–4 English words. Saving a trigger does not add a tally. Listening stays paused after Save or Cancel; tap " + (setup ? "Record trigger words" : "Play") + " when ready.", 14, MUTED));
        // The target list holds only allowed counters and defaults to the active one, or to the
        // first if the active counter is not in the list.
        List<TallyStore.Counter> choices = licensedCounters(); String[] labels = new String[choices.size()]; int selectedIndex = 0;
        for (int i = 0; i < labels.length; i++) { labels[i] = choices.get(i).title; if (choices.get(i).sessionId == active) selectedIndex = i; }
        block(content, label("TARGET COUNTER")); Spinner target = new Spinner(this);
        target.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels)); target.setSelection(selectedIndex);
        target.setContentDescription("Target counter for heard trigger"); block(content, target);
        EditText input = counterInput(); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); input.setText(captured);
        input.setSelectAllOnFocus(true); input.setContentDescription("Heard trigger to review and save"); block(content, input);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Save heard trigger").setView(content).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create(); excludeCounterDialogAutofill(dialog);
        // TallyRules.phrase validates and normalises the text. The counter's book is copied, the
        // phrase added, and the counter saved with its current title, step and feedback.
        dialog.setOnShowListener(v -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> { try { String phrase = TallyRules.phrase(input.getText().toString());
        TallyStore.Counter counter = choices.get(target.getSelectedItemPosition()); TriggerBook book = new TriggerBook(counter.triggers); book.add(phrase); TallyStore.Session itemSettings = db.get(counter.sessionId); db.saveCounter(counter.sessionId, counter.title, itemSettings.step, itemSettings.feedback, book); if (counter.sessionId == active) triggers = book; if (setup) renderWords(); refreshHeardSave();
        // On the counting screen the view is rebuilt so the new trigger shows. Validation errors
        // appear on the input and the dialog stays open.
        message("Trigger saved to " + counter.title + ". Listening is paused."); dialog.dismiss(); if (!setup) showCounter(); } catch (RuntimeException error) { input.setError(error instanceof IllegalArgumentException ? error.getMessage() : "Trigger was not saved. Check your saved words."); } })); dialog.show(); }
    /**
     * Only the trigger book changes; title, step and feedback are taken from the store. triggers
     * is updated only after the save succeeds.
     */
    private boolean saveTriggers(TriggerBook next) { try { TallyStore.Counter counter = db.counter(active); TallyStore.Session itemSettings = db.get(active); db.saveCounter(active, counter.title, itemSettings.step, itemSettings.feedback, next); triggers = next; refreshHeardSave(); return true; }
        catch (RuntimeException error) { message(error instanceof IllegalArgumentException ? error.getMessage() : "Trigger change was not saved. Check your words before counting."); return false; } }
    /**
     * requireCounter throws for a counter the current capacity does not allow, and the upgrade
     * screen opens instead.
     */
    private void showSetup() { try { db.requireCounter(active); } catch (IllegalArgumentException error) { message(error.getMessage()); showUpgrade(); return; }
        // Each visit to setup gets a fresh draft. Recording callbacks hold their own draft, so
        // callbacks from an earlier visit are dropped.
        pause("Microphone off"); setup = true; draft = new TriggerBook.Draft(); selectCounter(active); scaffold("Set up"); body.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        block(body, button("Back to counting", this::showCounter, false)); block(body, button("Counter: " + selected.title + " ▾", this::chooseSetup, false));
        block(body, label("COUNTER TITLE")); titleInput = counterInput(); titleInput.setSingleLine(true); titleInput.setText(selected.title); titleInput.setContentDescription("Counter title"); block(body, titleInput);
        block(body, label("QUANTITY PER TALLY")); stepInput = quantityInput(); stepInput.setSingleLine(true); stepInput.setInputType(InputType.TYPE_CLASS_NUMBER); stepInput.setText(session.step + ""); stepInput.setSelectAllOnFocus(true);
        stepInput.setContentDescription("Quantity per manual or voice tally"); block(body, stepInput); block(body, label("TALLY CONFIRMATION")); feedbackInput = new Spinner(this);
        // The spinner position doubles as the stored feedback code that feedback() reads.
        feedbackInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[] { "Beep & vibration", "Beep", "Vibration", "Silent" })); feedbackInput.setSelection(session.feedback); feedbackInput.setContentDescription("Tally confirmation"); block(body, feedbackInput);
        block(body, text("Type a trigger below, or record words, Stop and tick your choices. Only Delete removes saved words.", 14, INK)); block(body, label("TYPE A TRIGGER · 1–4 ENGLISH WORDS"));
        triggerInput = counterInput(); triggerInput.setSingleLine(true); triggerInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); triggerInput.setHint("Word or phrase"); triggerInput.setContentDescription("Trigger word or phrase"); block(body, triggerInput);
        addTriggerButton = button("Add & save trigger", this::addTypedTrigger, false); block(body, addTriggerButton);
        // The same button starts and stops sample recording.
        sampleButton = button("Record trigger words", () -> { if (running) { pause("Stopped · select new triggers"); } else recordSamples();
        }, true); block(body, sampleButton); status = text("Microphone off · samples do not count", 13, TEAL); block(body, status); sampleSummary = text("", 13, MUTED); block(body, sampleSummary); addMicMeter(); block(body, text("Level shows microphone input strength, not recognition accuracy.", 12, MUTED)); addHeardRow(); wordChoices = new LinearLayout(this);
        // Save & return is added to root, not body, so it stays pinned below the scrolling form.
        wordChoices.setOrientation(LinearLayout.VERTICAL); block(body, wordChoices); okayButton = button("Save & return", this::approveSetup, true); block(root, okayButton); renderWords(); }
    /**
     * Does nothing outside setup. While recording, typed input and every check box and delete
     * button are disabled, so saved words cannot change mid-recording.
     */
    private void renderWords() { if (!setup || wordChoices == null || draft == null) { return; } wordChoices.removeAllViews(); triggerInput.setEnabled(!running); addTriggerButton.setEnabled(!running); sampleSummary.setText(draft.total() + " samples · " + draft.samples().size() + " different words heard");
        boolean newWords = false;
        // Words already saved are not offered again as new words.
        for (Map.Entry<String, Integer> sample : draft.samples().entrySet()) { String value = sample.getKey(); if (triggers.contains(value)) continue;
            if (!newWords) { block(wordChoices, label("NEW WORDS · SELECT TO ADD")); newWords = true; } CheckBox check = new CheckBox(this); check.setTextColor(INK); check.setTextSize(17); check.setMinHeight(dp(52));
            check.setText(value + " · " + sample.getValue() + " samples"); check.setContentDescription("Save trigger " + value); check.setChecked(draft.selected(value)); check.setEnabled(!running);
            check.setOnCheckedChangeListener((v, selected) -> draft.select(value, selected)); block(wordChoices, check);
        }
        // The empty hint appears only when there are neither saved words nor new recorded words.
        if (triggers.words().isEmpty() && !newWords) block(wordChoices, text("No saved triggers yet. Type or record words above.", 14, MUTED));
        if (!triggers.words().isEmpty()) block(wordChoices, label("SAVED TRIGGERS"));
        for (String value : triggers.words()) { LinearLayout row = row(); cell(row, text(value, 18, INK)); Button delete = button("Delete", () -> deleteTrigger(value), false); delete.setContentDescription("Delete trigger " + value);
            delete.setEnabled(!running); row.addView(delete, new LinearLayout.LayoutParams(dp(90), dp(52))); block(wordChoices, row); } }
    /**
     * The deleted word is also forgotten by the draft, and the list is redrawn only after the
     * store accepts the change.
     */
    private void deleteTrigger(String value) { if (running) return; TriggerBook next = new TriggerBook(triggers); next.delete(value); if (saveTriggers(next)) { draft.forget(value); renderWords(); message("Trigger deleted."); } }
    /**
     * Only allowed in setup while not recording. A phrase that is already saved still goes through
     * the save and is reported as already saved.
     */
    private void addTypedTrigger() { if (running || !setup) return;
        try { String phrase = TallyRules.phrase(triggerInput.getText().toString()); boolean existing = triggers.contains(phrase); TriggerBook next = new TriggerBook(triggers); next.add(phrase);
            if (saveTriggers(next)) { triggerInput.setText(""); renderWords(); message(existing ? "Trigger already saved." : "Trigger saved."); } } catch (IllegalArgumentException error) { message(error.getMessage()); } }
    /**
     * Recording passes an empty word set, so no trigger can count; captured phrases only fill the
     * draft.
     */
    private void recordSamples() { try { db.requireCounter(active); } catch (IllegalArgumentException error) { message(error.getMessage()); return; }
        if (!microphoneReady()) return; lastVoiceError = ""; running = true; sampleButton.setText("Stop & review"); okayButton.setEnabled(false); renderWords();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); TriggerBook.Draft owner = draft; long generation = ++runGeneration; voice.start(Collections.emptySet(), new VoiceEngine.Listener() {
                @Override public void state(String value) { if (running && setup && draft == owner && runGeneration == generation) status.setText(value + " · setup only; count unchanged"); } @Override public void level(int percent) { if (running && setup && draft == owner && runGeneration == generation) setMicLevel(percent); }
                // draft.record returns false for text outside the word rules or beyond the
                // per-round sample limit; the heard line then explains those limits.
                @Override public void result(String phrase, TallyRules.VoiceGate.Decision decision, int count) { if (running && setup && draft == owner && runGeneration == generation) { boolean collected = draft.record(phrase); setHeard(phrase, "“" + phrase + "”" + (collected ? (triggers.contains(phrase) ? " · already saved" : " · ready for review") : " · use 1–4 English words; up to 100 per recording round")); renderWords(); } }
                @Override public void error(String title, String detail) { if (running && setup && draft == owner && runGeneration == generation) voiceError(title, detail); }
            }); }
    /**
     * The step is validated first, so a bad step saves nothing. Approved draft words are added to
     * the existing triggers, along with any non-blank typed phrase, and title, step, feedback and
     * words are saved in one call.
     */
    private void approveSetup() { if (running || !setup) return; try { int step = TallyRules.step(stepInput.getText().toString()); TriggerBook book = draft.approve(triggers);
        if (!TallyRules.normalize(triggerInput.getText().toString()).isEmpty()) book.add(triggerInput.getText().toString()); db.saveCounter(active, titleInput.getText().toString(), step, feedbackInput.getSelectedItemPosition(), book); triggers = book; showCounter(); }
        catch (RuntimeException error) { message(error instanceof IllegalArgumentException ? error.getMessage() : "Settings could not be fully saved. Check them before counting."); } }
    /**
     * The demo menu offers sample-only actions. Undo, share and export first pick a counter
     * through chooseCounter.
     */
    private void more() {
        if (reviewerDemo()) { pause("Microphone off"); String[] choices = {"Saved demo counts", "Undo demo change", "Share demo sample", "Export demo sample", "Demo information", "Voice details", "Exit demo"};
            new AlertDialog.Builder(this).setTitle("Demo - sample data").setItems(choices, (d, i) -> { if (i == 0) showSessions(); else if (i == 4) help(); else if (i == 5) showVoiceDetails(); else if (i == 6) exitReviewerDemo(); else { LongConsumer action = i == 1 ? id -> { selectCounter(id); undo(); } : i == 2 ? id -> { selectCounter(id); share(); } : id -> { selectCounter(id); export(); }; chooseCounter(i == 1 ? "Undo demo change" : i == 2 ? "Share demo sample" : "Export demo sample", action); } }).show(); return; }
        // Indices 2 to 4 pick a counter, select it and then run undo, share or export on the
        // active counter.
        pause("Paused"); String[] choices = { TierQuote.name(license.capacity()), "Saved counts", "Undo last change", "Share count", "Export count log", "About & privacy", "Voice details" }; new AlertDialog.Builder(this).setTitle("More").setItems(choices, (dialog, i) -> { if (i == 0) showUpgrade(); else if (i == 1) showSessions(); else if (i == 5) help(); else if (i == 6) showVoiceDetails(); else { LongConsumer action = i == 2 ? id -> { selectCounter(id); undo(); } : i == 3 ? id -> { selectCounter(id); share(); } : id -> { selectCounter(id); export(); }; chooseCounter(i == 2 ? "Undo for counter" : i == 3 ? "Share counter" : "Export counter", action); } }).show(); }
    /**
     * Maps a seven-item menu in which index 6 opens the counting-mode choice and indices 1 to 3
     * pick a counter for undo, share or export.
     */
    private void onMoreMenuChoice(DialogInterface dialog, int i) { if (i == 0) showSessions(); else if (i == 4) help(); else if (i == 5) showVoiceDetails(); else if (i == 6) chooseCountingMode(); else if (i >= 1 && i <= 3) { LongConsumer action = i == 1 ? id -> { selectCounter(id); undo(); } : i == 2 ? id -> { selectCounter(id); share(); } : id -> { selectCounter(id); export(); }; chooseCounter(i == 1 ? "Undo for counter" : i == 2 ? "Share counter" : "Export counter", action); } }
    /**
     * Undo runs only from the counting screen; a false result from the store means there was
     * nothing to undo.
     */
    private void undo() { if (setup) { message("Return to the counting screen to undo."); return; } try { if (!db.undo(active)) message("Nothing to undo."); refresh(); }
        catch (RuntimeException error) { message("Could not undo. Existing counts remain."); } }
    /**
     * Each row shows the counter title linked to the session, or "Saved session <id>" when no
     * counter has that session, with its total and creation time.
     */
    private void showSessions() { pause("Paused"); setup = false; scaffold("Saved counts"); block(body, button("Back to counting", this::showCounter, false));
        List<TallyStore.Session> sessions = db.sessions(); Button resetAll = button("Reset all saved sessions", () -> confirmReset(null, this::showSessions), false); resetAll.setEnabled(!sessions.isEmpty()); block(body, resetAll); block(body, button("Archived counts", this::showArchives, false));
        for (TallyStore.Session item : sessions) { LinearLayout row = row(); String counterName = "Saved session " + item.id; for (TallyStore.Counter counter : db.counters()) if (counter.sessionId == item.id) counterName = counter.title; cell(row, button(counterName + " · " + db.total(item.id), () -> showSessionDetails(item), false));
            Button reset = button("Reset", () -> confirmReset(item.id, this::showSessions), false); reset.setContentDescription("Reset session " + item.id); row.addView(reset, new LinearLayout.LayoutParams(dp(90), dp(52))); block(body, row); block(body, text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(item.created)), 12, MUTED)); } }
    /**
     * Shows totals, step, the session's labels and the store's recent entries, with a shortcut to
     * export that session.
     */
    private void showSessionDetails(TallyStore.Session sessionItem) { new AlertDialog.Builder(this).setTitle("Session " + sessionItem.id).setMessage("Total: " + db.total(sessionItem.id) + "\nTallies: " + db.tallyCount(sessionItem.id) + "\nQuantity per tally: " + sessionItem.step + "\n" + sessionItem.species + " · " + sessionItem.batch
                + " · " + sessionItem.container + "\n\n" + String.join("\n", db.recent(sessionItem.id))).setPositiveButton("Close", null)
            .setNeutralButton("Export log", (dialog, i) -> export(sessionItem.id)).show(); }
    /**
     * Archived sessions are read-only; each can still be exported.
     */
    private void showArchives() { List<TallyStore.Session> archives = db.archivedSessions(); if (archives.isEmpty()) { message("No archived counts yet."); return; } String[] labels = new String[archives.size()];
        for (int i = 0; i < labels.length; i++) { TallyStore.Session item = archives.get(i); labels[i] = "Session " + item.id + " · " + db.total(item.id); }
        new AlertDialog.Builder(this).setTitle("Archived counts · read only").setItems(labels, (dialog, i) -> { TallyStore.Session item = archives.get(i);
            new AlertDialog.Builder(this).setTitle("Archived session " + item.id).setMessage("Total: " + db.total(item.id) + " units\nQuantity per tally: " + item.step + "\n" + DateFormat.getDateTimeInstance().format(new Date(item.created)) + "\n\nOriginal tally records are preserved.").setPositiveButton("Close", null)
                .setNeutralButton("Export log", (d, which) -> export(item.id)).show(); }).setNegativeButton("Close", null).show(); }
    /**
     * Shares the active counter's total as plain text; demo text starts with the sample label,
     * which startActivityForResult checks.
     */
    private void share() { Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("text/plain"); intent.putExtra(Intent.EXTRA_TEXT, (reviewerDemo() ? "DEMO SAMPLE DATA\nTemporary synthetic sample; not operational records.\n" : "") + "EchoTally · " + getString(R.string.display_brand_name) + "\nSession: " + active + "\nTotal: " + db.total(active) + "\n"
                + DateFormat.getDateTimeInstance().format(new Date()) + "\nManual / voice-assisted tally; operator verification required."); startActivity(Intent.createChooser(intent, reviewerDemo() ? "Share DEMO SAMPLE DATA" : "Share count")); }
    /**
     * The CSV is built before the picker opens and kept in pendingExport until onActivityResult
     * writes it. Request code 22 marks this export.
     */
    private void export() { export(active); } private void export(long sessionId) { pendingExport = reviewerDemo() ? ReviewerDemoSamples.csv(db.csv(sessionId)) : db.csv(sessionId);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, reviewerDemo() ? ReviewerDemoSamples.filename(sessionId) : "EchoTally-session-" + sessionId + ".csv"); startActivityForResult(intent, 22); }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data);
        // In the demo, any result other than a sample CSV export is dropped. Request code 23
        // writes the bank QR bytes captured at launch.
        if (reviewerDemo() && (requestCode != 22 || !ReviewerDemoSamples.isSampleCsv(pendingExport))) { pendingExport = null; pendingQr = null; return; } if (requestCode == 23) { if (resultCode == RESULT_OK && data != null && data.getData() != null && pendingQr != null) try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "w")) { if (output == null) throw new IOException(); output.write(pendingQr); message("Bank QR saved."); } catch (IOException error) { message("Bank QR could not be saved."); } pendingQr = null; return; }
        // A cancelled or empty result discards the pending CSV.
        if (requestCode != 22 || resultCode != RESULT_OK || data == null || data.getData() == null || pendingExport == null) { pendingExport = null; return; }
        // The CSV is written as UTF-8 to the document the user picked, and pendingExport is
        // cleared afterwards either way.
        try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "w")) { if (output == null) throw new IOException(); output.write(pendingExport.getBytes(StandardCharsets.UTF_8)); message("Count log saved."); }
        catch (IOException error) { message("Export did not finish. Original records remain."); } pendingExport = null; }
    /**
     * In the demo only a create-document request 22 for text/csv with sample content and a sample
     * filename can launch, or the share chooser (startActivity's request -1) for text that starts
     * with the sample label. For request 23 the QR bytes are captured at launch, while the upgrade
     * screen still exists.
     */
    @Override public void startActivityForResult(Intent intent, int requestCode) { Intent shared = requestCode == -1 && Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : null; boolean sampleShare = shared != null && Intent.ACTION_SEND.equals(shared.getAction()) && String.valueOf(shared.getStringExtra(Intent.EXTRA_TEXT)).startsWith(ReviewerDemoSamples.EXPORT_LABEL + "\n");
        // In the demo, a request passes only as a sample share or as a create-document call for
        // text/csv with sample content and a sample filename; anything else shows a message and is
        // not launched.
        if (reviewerDemo() && !sampleShare && (requestCode != 22 || !Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction()) || !"text/csv".equals(intent.getType()) || !ReviewerDemoSamples.isSampleCsv(pendingExport) || !ReviewerDemoSamples.isFilename(intent.getStringExtra(Intent.EXTRA_TITLE)))) {
        message("Only labelled sample sharing and CSV export are available in demo."); return; } if (requestCode == 23 && upgrade != null) pendingQr = upgrade.qrBytes(); super.startActivityForResult(intent, requestCode); }

    /**
     * The demo has no plan screen and shows help instead. At capacity 10 the overflow button is
     * hidden.
     */
    private void showUpgrade() {
        if (reviewerDemo()) { help(); return; }
        pause("Microphone off"); focus.exit(); applyFocusImmersion(false); setup = false; scaffold(APP_NAME); if (license.capacity() == 10 && headerMore != null) headerMore.setVisibility(View.GONE); block(body, button("Back to counting", this::showCounter, false));
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); body.addView(content);
        // External payments and rehearsal builds use the upgrade screen, which shares the
        // activation executor; other builds use the variant payment panel.
        if (VariantHooks.externalPayments() || getPackageName().endsWith(".upgraderehearsal")) { upgrade = new UpgradeScreen(this, content, license, activationJobs, () -> { if (license.capacity() == 10 && headerMore != null) headerMore.setVisibility(View.GONE); });
            if (visible) upgrade.resume(); } else VariantHooks.paymentPanel(this, content, license, () -> { }); }
    /**
     * Runs when the channel reports an access change. It stops the microphone and redraws the
     * counting screen only when that screen is the one shown.
     */
    private void playAccessChanged() { if (isFinishing() || isDestroyed()) return; pause("Plan updated · microphone off"); updateAds(); if (onSummary != null && !setup && !focus.expanded()) showCounter(); }

    /**
     * Shows the last stored voice or Fast diagnostic, which is kept in memory only.
     */
    private void showVoiceDetails() { new AlertDialog.Builder(this).setTitle("Voice details").setMessage(lastVoiceError.isEmpty() ? "No voice error reported." : lastVoiceError).setPositiveButton("Close", null).show(); }
    /**
     * Demo help repeats the disclosure, explains the sample triggers, and offers Licenses and Exit
     * demo.
     */
    private void help() { if (reviewerDemo()) { new AlertDialog.Builder(this).setTitle("Demo - sample sandbox").setMessage(DEMO_DISCLOSURE + "\n\nThe sample trigger for each counter is in its title (one through ten). Tap a counter title for its saved triggers, quantity and feedback settings. Use +/minus, On/Off, Set up, fullscreen, Undo and Reset just as in normal counting. All sample changes and recognized words disappear when the sandbox closes. Demo counting uses the same Continuous recognition as normal customer counting: saved triggers within conversation count from any speaker, and other words are ignored. Missing timing or revised speech can miss counts; saved provisional counts are not automatically reversed. Verify totals. Setup recording still waits for final speech. Speech accuracy still requires operator verification.").setPositiveButton("Close", null).setNeutralButton("Licenses", (d, w) -> licenses()).setNegativeButton("Exit demo", (d, w) -> exitReviewerDemo()).show(); return; }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(releaseName())
                .setMessage(ChannelAccess.disclosure(ads.disclosure() + "Echo Tally. Free needs no account. When account linking is enabled, Basic, Standard and Pro require a Google account; restore paid counters free on another Android phone using the same account. Android and iOS purchases are separate; iOS purchasing is not implemented here. Existing signed offline access is retained. Payment needs owner bank verification. Counts and trigger words are local and are not restored by account sign-in. Extra saved counters stay read only and exportable.\n\nEach counter owns its title, quantity, trigger words, totals and history. Tap its title to edit. Add counter creates an empty independent counter. Off retains its data and reserved words, disables its buttons and ignores its speech. All Off stops listening; switching On never starts a paused microphone. Workspace title is editable. One microphone routes recognized words to their counter. Duplicate trigger assignments across counters are rejected, including Off counters.\n\nTap + to add or − to subtract the same quantity per tally. Minus is disabled below one full increment. More > Undo last change reverses either action. The large Play icon starts listening; Pause stops and releases the microphone. Change tally size or triggers in Set up; Save & return stays at the bottom. Stop recording before saving.\n\nType a word or phrase, then Add & save trigger. Save & return also saves typed text. Or Record trigger words, wait for Listening, say words with brief pauses, Stop, tick the new words you approve and Save & return. Setup never adds counts. The save icon beside recognized words lets you review and save a trigger; Save and Cancel leave listening paused. Saving a trigger never adds a tally.\n\nSaved triggers can be spoken repeatedly or mixed in one continuous sequence. Each approved occurrence uses its assigned On counter and that counter’s saved quantity. Continuous counting finds saved triggers inside conversation from any speaker and ignores other words. Unambiguous tail triggers need no following word or silence; partial recognition needs at least 240 ms stability plus recognition and polling delay. Ambiguous phrase prefixes wait. Missing timing or revised speech can miss counts, and an early transcription can be wrong. Saved provisional counts are not automatically reversed: verify and correct totals. Longer saved phrases take precedence without overlap. All triggers are equal. The level shows microphone input strength, not recognition accuracy. Speech can be missed or transcribed differently, especially overlapping voices; verify a known count before use. These samples do not train a voice identity.\n\nReset retains saved words and tally size, and moves old records to read-only Archived counts. More > Saved counts includes Reset per session and Reset all, both with confirmation. TALLIES counts successful additions; minus corrects units without deleting history. Undo can reverse either action. Archived logs remain exportable. Use phone media volume for the tally beep.\n\nListening stops when you leave or lock the app; returning never starts it. Free allows 100 offline tally actions per reset; reconnecting online also refills the allowance. Online Free counting is unlimited. Minus and Undo do not refund the allowance. Internet status is checked locally. Internet is also used for activation, account linking, bank QR and explicitly submitted payment receipts. The service receives a scoped phone hash, private install credential, account-link proof, Google account email/identifier and order/payment details. Google sign-in happens in the external browser; no Google token is stored by this app. An attached receipt is a private local draft until you explicitly submit it to the owner for payment review. No audio or count history is sent. No background microphone or audio files. Update in place; uninstalling or clearing data loses local records. Open Licenses for bundled speech-engine credits. Handset microphone and counting accuracy require operator verification.\n\nPrivacy: https://activation-service.example/privacy\nTerms: https://activation-service.example/terms\nSupport: https://activation-service.example/support"))
                .setPositiveButton("Close", null).setNegativeButton("Ad privacy choices", (d, w) -> ads.privacy()).setNeutralButton("Licenses", (d, w) -> licenses()).create();
        // When the demo exists, its button is put above the message by wrapping the message view
        // at its own index. Web addresses in the message are made tappable.
        dialog.show(); adPrivacyDialog = dialog; dialog.setOnDismissListener(ignored -> { if (adPrivacyDialog == dialog) adPrivacyDialog = null; }); updateAdPrivacyEntry(); if (demoAvailable()) { Button demo = button("Reviewer demo - sample sandbox", () -> { dialog.dismiss(); startReviewerDemo(); }, false); TextView message = dialog.findViewById(android.R.id.message); if (message != null && message.getParent() instanceof ViewGroup) { ViewGroup parent = (ViewGroup) message.getParent(); int index = parent.indexOfChild(message); parent.removeView(message); LinearLayout wrapper = new LinearLayout(this); wrapper.setOrientation(LinearLayout.VERTICAL); wrapper.addView(demo); wrapper.addView(message); parent.addView(wrapper, index); } } TextView message = dialog.findViewById(android.R.id.message); if (message != null) { Linkify.addLinks(message, Linkify.WEB_URLS); message.setMovementMethod(LinkMovementMethod.getInstance()); } }
    /**
     * License file names come from the licenses asset folder, sorted by name.
     */
    private void licenses() { String[] files; try { files = getAssets().list("licenses"); if (files == null) throw new IOException(); Arrays.sort(files); } catch (IOException error) { message("License files unavailable."); return; }
        new AlertDialog.Builder(this).setTitle("Third-party licenses").setItems(files, (dialog, i) -> { try (InputStream input = getAssets().open("licenses/" + files[i])) {
            // The chosen file is read completely in 4 KB chunks and shown as UTF-8 text.
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            new AlertDialog.Builder(this).setTitle(files[i]).setMessage(new String(output.toByteArray(), StandardCharsets.UTF_8)).setPositiveButton("Close", null).show(); }
            catch (IOException error) { message("License file unavailable."); } }).setNegativeButton("Close", null).show(); }
    private void message(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

    /**
     * Coming back does not restart listening; it resumes channel access, network checks, the
     * upgrade screen and the ad startup check.
     */
    @Override protected void onResume() { super.onResume(); visible = true; if (channel != null) { channel.accessChanged(this::playAccessChanged); channel.resume(); } if (network != null) network.start(); if (upgrade != null) upgrade.resume(); updateAds(); adHandler.post(adStartupCheck); }
    /**
     * Regaining focus in fullscreen reapplies immersion, since system dialogs can bring the bars
     * back.
     */
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused && focus.expanded()) applyFocusImmersion(true); }
    @Override public void onBackPressed() { if (upgrade != null) showCounter(); else if (focus.expanded()) exitFocus(); else if (reviewerDemo()) exitReviewerDemo(); else super.onBackPressed(); }
    /**
     * Leaving the activity stops the microphone and network validation and pauses the channel and
     * the upgrade screen.
     */
    @Override protected void onPause() { dismissStartup(); visible = false; adHandler.removeCallbacks(adStartupCheck); updateAds(); if (network != null) network.stop(); if (upgrade != null) upgrade.pause(); pause("Microphone off"); if (channel != null) channel.pause(); super.onPause(); }
    /**
     * Releases everything in a fixed order: background activation jobs are interrupted, then
     * voice, tone and the store are closed last, after the views and channels that might use them.
     */
    @Override protected void onDestroy() { dismissStartup(); if (channel != null) channel.close(); adHandler.removeCallbacks(adStartupCheck); ads.close(); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && modernBack != null)
        getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(modernBack); if (network != null) network.stop(); if (upgrade != null) upgrade.close(); activationJobs.shutdownNow(); if (voice != null) voice.close(); if (tone != null) tone.release(); if (db != null) db.close(); super.onDestroy(); }
}
