/*
 * Builds and runs the upgrade and licensing panel inside the given LinearLayout, clearing and
 * rebuilding every view from current state on each render. User actions and lifecycle calls go
 * through execute, which runs one network job at a time on the supplied executor. It then posts
 * the outcome back to the main thread, where the error note is updated, the panel is redrawn and
 * the next poll is scheduled. Each job uses a fresh ActivationClient, and the license object's
 * saved order, request and account flow decide which texts and buttons appear. Checkout is offered
 * only after refresh has loaded order status, a validated plan catalog, account state, a tier
 * quote and a bank QR image without any failure. Callers must pair resume and pause with the
 * panel's visibility, and close stops all further work.
 */
package com.draretra.frytally;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpgradeScreen {
    private static final int INK = 0xFF083C40;
    private static final int TEAL = 0xFF117D79;
    private static final int MUTED = 0xFF526D70;
    private static final int PALE = 0xFFEDF5F2;
    private static final String ENDPOINT = "https://license-api.example";

    private final Activity activity;
    private final LinearLayout body;
    private final LicenseManager license;
    private final ExecutorService jobs;
    /**
     * Bound to the main looper so that job results and timed polls both run on the UI thread,
     * where views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel exactly the poll that schedule
     * posted.
     */
    private final Runnable pollTask = this::poll;
    private final Runnable changed;
    /**
     * True from the start of execute until its result is posted back; while set, new jobs are
     * ignored and every button is drawn disabled.
     */
    private boolean busy;
    private boolean visible;
    /**
     * Once set it is never cleared, so results of jobs still in flight are dropped and nothing is
     * rendered again.
     */
    private boolean closed;
    /**
     * Set only when every step of the last refresh succeeded; ready() requires it before any order
     * can be created.
     */
    private boolean checkoutVerified;
    /**
     * Count of consecutive failed jobs, reset by any success or by Check again; it doubles poll
     * delays and stops polling at 3.
     */
    private int errors;
    private String note = "";
    private JSONObject catalog;
    /**
     * Raw bank QR image, null until one passes validateQr during a refresh.
     */
    private byte[] qr;
    private TierQuote quote;
    private AccountJson.Config accountConfig;
    /**
     * Written by the signIn job and consumed on the main thread after the job succeeds, so the
     * browser only opens from the UI thread.
     */
    private AccountJournal.Pending browserToOpen;

    /**
     * Draws the panel at once from saved state; no network job can start until resume marks the
     * panel visible.
     */
    public UpgradeScreen(Activity activity, LinearLayout body, LicenseManager license, ExecutorService jobs, Runnable changed) {
        this.activity = activity;
        this.body = body;
        this.license = license;
        this.jobs = jobs;
        this.changed = changed;
        render();
    }

    /**
     * visible must be set before refresh because execute ignores calls while the panel is hidden;
     * an unconfigured license only redraws.
     */
    public void resume() {
        if (closed) { return; }
        visible = true;
        if (!license.configured()) { render(); return; }
        if (!busy) { refresh(); }
    }
    /**
     * Hiding cancels any queued poll; a running job still completes but skips render and schedule.
     */
    public void pause() { visible = false; handler.removeCallbacks(pollTask); }
    public void close() { pause(); closed = true; }
    public byte[] qrBytes() { return qr; }

    /**
     * Lets job bodies throw checked exceptions, which execute turns into the on-screen note.
     */
    private interface Operation { void run() throws Exception; }

    /**
     * Each step below has its own try so a failure does not stop later steps; only the first
     * exception is kept and rethrown at the end.
     */
    public void refresh() {
        execute(() -> {
            // Cleared before any call so data from an earlier refresh can never count as verified
            // if this one fails midway.
            checkoutVerified = false;
            quote = null;
            qr = null;
            catalog = null;
            accountConfig = null;
            ActivationClient client = new ActivationClient(ENDPOINT);
            Exception problem = null;
            try {
                // Order status is fetched only for a saved order that was not rejected, and the
                // reply is handed to license.record.
                if (!license.orderId().isEmpty() && !license.status().equals("rejected")) {
                    license.record(client.status(license.orderId(), license.authorization()));
                }
            } catch (Exception caught) { problem = caught; }
            try {
                JSONObject loadedCatalog = client.catalog();
                validateCatalog(loadedCatalog);
                // The account binding is parsed before either field is assigned, so a bad binding
                // leaves both catalog and accountConfig null.
                AccountJson.Config loadedAccount = loadedCatalog.has("account_binding")
                        ? AccountJson.config(loadedCatalog.getJSONObject("account_binding")) : null;
                catalog = loadedCatalog;
                accountConfig = loadedAccount;
            } catch (Exception caught) {
                if (problem == null) { problem = caught; }
            }
            try {
                if (accountReady()) { checkAccount(client); }
            } catch (Exception caught) {
                if (problem == null) { problem = caught; }
            }
            // Capacity 10 is the Pro tier, which has no higher plan to quote or pay for, so quote
            // and QR loading are skipped.
            if (license.capacity() != 10) {
                try {
                    // A new quote is fetched only when no request is saved or the license reports
                    // a terminal state, so a live order keeps its quote.
                    if (license.requestBody().isEmpty() || license.terminal()) {
                        loadQuote(client);
                    }
                } catch (Exception caught) {
                    if (problem == null) { problem = caught; }
                }
                try {
                    if (catalog != null && catalog.optBoolean("payment_ready") && VariantHooks.externalPayments()) {
                        JSONObject payment = catalog.getJSONObject("payment");
                        // Both the method id and the QR path must match exactly; any other payment
                        // configuration fails the refresh instead of showing a QR.
                        if (!"bank_transfer_qr".equals(payment.getString("method_id"))
                                || !"/v1/payment-qr".equals(payment.getString("qr_url"))) {
                            throw new IllegalArgumentException("Bank QR configuration could not be verified.");
                        }
                        byte[] image = client.qr();
                        validateQr(image);
                        qr = image;
                    }
                } catch (Exception caught) {
                    if (problem == null) { problem = caught; }
                }
            }
            // For example, if only the QR download fails, catalog and quote are kept but
            // checkoutVerified stays false and its message becomes the note.
            checkoutVerified = problem == null;
            if (problem != null) { throw problem; }
        });
    }

    /**
     * Account features need the variant to allow external payments and a catalog binding with
     * enabled set.
     */
    private boolean accounts() {
        return VariantHooks.externalPayments() && accountConfig != null && accountConfig.enabled;
    }

    /**
     * Enabled but not configured means account text is shown without any sign-in buttons.
     */
    private boolean accountReady() { return accounts() && accountConfig.configured; }

    /**
     * Chooses the account call from the saved flow's phase: status with no flow, nothing while
     * starting, a saved cancellation, confirm or status while confirming, and poll for any other
     * phase.
     */
    private void checkAccount(ActivationClient client) throws Exception {
        AccountJournal.Pending pending = license.accountFlow();
        if (pending == null) {
            license.accountResult(client.account("status", license.accountIdentity()), false);
        } else if (pending.phase.equals("starting")) {
            // A sign-in that is still starting is left for the user to continue.
        } else if (pending.phase.equals("canceling")) {
            String cancellation = license.cancelAccount();
            if (!cancellation.isEmpty()) {
                license.accountCancelled(client.account("cancel", cancellation));
            }
        } else if (pending.phase.equals("confirming")) {
            // expires is compared against whole seconds since the epoch, so a flow whose expiry
            // has passed is reconciled by status instead of resending confirm.
            if (pending.expires <= System.currentTimeMillis() / 1000) {
                license.reconcileAccount(client.account("status", license.accountIdentity()));
            } else {
                license.accountResult(client.account("confirm", license.accountConfirm()), true);
            }
        } else {
            license.accountResult(client.account("poll", license.accountPoll()), true);
        }
    }

    /**
     * Sends the license's quote body and parses the reply with TierQuoteJson.
     */
    private void loadQuote(ActivationClient client) throws Exception {
        // Clear the old quote first so a failed load leaves none behind.
        quote = null;
        quote = TierQuoteJson.read(client.quote(license.quoteBody()));
    }

    /**
     * Rejects a catalog unless version is 1, currency is PHP and exactly four plans appear in
     * order with these counters and prices; for example, a second plan priced 249 instead of 199
     * fails at index 1.
     */
    private void validateCatalog(JSONObject value) throws JSONException {
        if (value.getInt("v") != 1 || !"PHP".equals(value.getString("currency"))) {
            throw new IllegalArgumentException("Unexpected plan catalog.");
        }
        JSONArray plans = value.getJSONArray("plans");
        if (plans.length() != 4) { throw new IllegalArgumentException("Unexpected plan catalog."); }
        int[] counters = new int[]{1, 3, 6, 10};
        int[] prices = new int[]{0, 199, 599, 999};
        for (int i = 0; i < 4; i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.getInt("counters") != counters[i] || plan.getInt("price_php") != prices[i]) {
                throw new IllegalArgumentException("Plan prices changed. Contact the owner before paying.");
            }
        }
    }

    /**
     * Throws unless the bytes decode to an image of sensible size; only the header is read, so
     * nothing is drawn.
     */
    private void validateQr(byte[] bytes) {
        // Inspect bounds without allocating a potentially oversized bitmap.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Width and height must each be within 1 to 2048 inclusive; bytes BitmapFactory cannot
        // decode report -1 and fail here too.
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 2048 || bounds.outHeight > 2048) {
            throw new IllegalArgumentException("Bank QR image is invalid.");
        }
    }

    /**
     * Always cancels the previous poll first, so at most one poll is queued; nothing is queued
     * while hidden, closed or after three consecutive errors.
     */
    private void schedule() {
        handler.removeCallbacks(pollTask);
        if (!visible || closed || errors >= 3) { return; }
        AccountJournal.Pending pending = savedAccount();
        // An account flow is awaited only when configured, past the ready phase, holding a flow id
        // and not yet expired.
        boolean waitingAccount = accountReady() && pending != null && !pending.phase.equals("ready")
                && !pending.flow.isEmpty() && pending.expires > System.currentTimeMillis() / 1000;
        boolean waiting = waitingAccount || (license.status().equals("pending") && !license.orderId().isEmpty());
        if (waiting) {
            // Account waits back off from 5 s as 5, 10 and 20 s for errors 0, 1 and 2; order waits
            // go 30, 60 and 120 s.
            handler.postDelayed(pollTask, waitingAccount ? 5000L * (1L << errors)
                    : errors == 0 ? 30000L : 30000L * (1L << errors));
        }
    }

    /**
     * Repeats only the status checks that schedule decided were waiting, through execute, so a
     * poll is skipped while another job runs.
     */
    private void poll() {
        execute(() -> {
            ActivationClient client = new ActivationClient(ENDPOINT);
            boolean polledAccount = accountReady() && license.accountFlow() != null;
            if (polledAccount) { checkAccount(client); }
            if (!license.orderId().isEmpty() && license.status().equals("pending")) {
                license.record(client.status(license.orderId(), license.authorization()));
            }
            // The quote is reloaded when the order reached a terminal state or the account flow
            // finished during this poll, except on Pro.
            if ((license.terminal() || (polledAccount && license.accountFlow() == null))
                    && license.capacity() != 10) {
                loadQuote(client);
            }
        });
    }

    /**
     * Creates the order from a saved request body and records the reply; API errors may be
     * absorbed or may drop an unsubmitted quote before being rethrown.
     */
    private void sendSaved(ActivationClient client, String body) throws Exception {
        try {
            license.record(client.create(body));
            if (license.terminal() && license.capacity() != 10) { loadQuote(client); }
        } catch (ActivationClient.ApiError problem) {
            // When the license accepts the error as a refused recovery, the quote is rebuilt and
            // the job counts as a success.
            if (license.refuseRecovery(body, problem.status, problem.code)) {
                quote = null;
                if (license.capacity() != 10) { loadQuote(client); }
                return;
            }
            // If the server refused before any order existed and a quote is saved, that quote is
            // dropped so a fresh one must be loaded before retrying.
            if (TierQuote.rejectedBeforeOrder(problem.status, problem.code, !license.orderId().isEmpty())
                    && license.pendingQuote() != null) {
                license.rejectedUnsubmittedQuote();
                quote = null;
            }
            throw problem;
        }
    }

    /**
     * A missing account sign-in starts sign-in, and an unverified checkout only refreshes; the
     * user must tap again once the refresh succeeds.
     */
    private void purchase(TierQuote.Plan plan) {
        if (accounts() && license.accountEmail().isEmpty()) { signIn(); return; }
        if (!ready()) { refresh(); return; }
        execute(() -> sendSaved(new ActivationClient(ENDPOINT),
                license.preparePurchase(plan)));
    }

    private AccountJournal.Pending savedAccount() {
        // An unreadable saved flow hides the account state instead of failing the screen.
        try { return license.accountFlow(); } catch (IllegalStateException unavailable) { return null; }
    }

    /**
     * Reuses a saved flow that has a flow id and starts a new one only when none exists, then
     * re-reads it so the expiry check sees the stored flow.
     */
    private void signIn() {
        if (!accountReady()) { return; }
        execute(() -> {
            ActivationClient client = new ActivationClient(ENDPOINT);
            AccountJournal.Pending pending = license.accountFlow();
            if (pending == null || pending.flow.isEmpty()) {
                license.accountStarted(client.account("start", license.accountStart()));
            }
            pending = license.accountFlow();
            // An expired saved flow is not restarted here; the message asks the user to cancel it
            // first.
            if (pending.expires <= System.currentTimeMillis() / 1000) {
                throw new IllegalStateException("Sign-in expired. Cancel sign-in, then start again.");
            }
            // The browser is opened on the main thread once this job has succeeded.
            browserToOpen = pending;
        });
    }

    /**
     * Runs on the main thread after the signIn job; the panel may have been hidden or the flow
     * changed since, so both are checked again.
     */
    private void openAccountBrowser(AccountJournal.Pending pending) {
        if (closed || !visible) { return; }
        try {
            AccountJournal.Pending current = license.accountFlow();
            // The flow id must match the one the job prepared, and it must still be unexpired, or
            // the link is not opened.
            if (current == null || !current.flow.equals(pending.flow)
                    || current.expires <= System.currentTimeMillis() / 1000) {
                throw new IllegalStateException("Sign-in changed or expired.");
            }
            // Validate the browser link immediately before opening it.
            AccountJournal.browser(ENDPOINT, pending.url, pending.flow);
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(pending.url));
            // The selector limits the view intent to apps in the browser category; any failure,
            // including no such app, falls back to the retry note.
            view.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
            activity.startActivity(view);
        } catch (Exception failure) {
            note = "The browser could not open. Your saved sign-in and offline access are retained. Tap Continue sign-in to retry.";
            render();
        }
    }

    /**
     * Needs a signed-in account email; the restore reply is recorded like a status result and the
     * quote is reloaded below Pro.
     */
    private void restoreAccount() {
        execute(() -> {
            if (!accountReady() || license.accountEmail().isEmpty()) {
                throw new IllegalStateException("Sign in to restore an Android purchase.");
            }
            ActivationClient client = new ActivationClient(ENDPOINT);
            license.accountResult(client.account("restore", license.accountIdentity()), false);
            if (license.capacity() != 10) { loadQuote(client); }
        });
    }

    /**
     * reviewed is the flow captured when the link prompt was drawn; the current flow must still
     * carry the same email and confirmation, so only the account the user saw gets linked.
     */
    private void confirmAccount(AccountJournal.Pending reviewed) {
        execute(() -> {
            AccountJournal.Pending current = license.accountFlow();
            if (current == null || !current.email.equals(reviewed.email)
                    || !current.confirmation.equals(reviewed.confirmation)) {
                throw new IllegalStateException("The proposed account changed. Review it again before linking.");
            }
            ActivationClient client = new ActivationClient(ENDPOINT);
            license.accountResult(client.account("confirm", license.accountConfirm()), true);
            if (license.capacity() != 10) { loadQuote(client); }
        });
    }

    /**
     * Asks first, then sends the cancellation body from license.cancelAccount; an empty body means
     * no network call is made.
     */
    private void cancelSignIn() {
        new AlertDialog.Builder(activity)
                .setTitle("Cancel this sign-in?")
                .setMessage("The pending browser link will be cancelled online. If the connection fails, the saved cancellation is retried with Check again. Your existing offline counters remain available.")
                .setNegativeButton("Keep", null)
                .setPositiveButton("Cancel sign-in", (dialog, which) -> execute(() -> {
                    String cancellation = license.cancelAccount();
                    if (!cancellation.isEmpty()) {
                        license.accountCancelled(
                                new ActivationClient(ENDPOINT).account("cancel", cancellation));
                    }
                }))
                .show();
    }

    /**
     * Adds the account section only when account features are enabled; sign-in controls depend on
     * the saved flow's phase and on whether an email is already approved.
     */
    private void renderAccount() {
        if (!accounts()) { return; }
        text("Account & recovery", 20, INK);
        String approved = license.accountEmail();
        text(approved.isEmpty()
                ? "Free needs no sign-in. Sign in or register with Google before buying Basic, Standard or Pro."
                : "Google account: " + approved + "\nAndroid purchase account", 15, MUTED);
        text("Restore paid counters free on a new Android phone using the same Google account. Android and iOS purchases are separate. Local counts and trigger words are not backed up by the account.", 14, MUTED);
        if (!accountReady()) {
            text("Account sign-in is not configured yet. Existing offline access remains available.", 14, MUTED);
            return;
        }
        AccountJournal.Pending pending = savedAccount();
        if (pending != null) {
            // An expires of 0 is never treated as expired here; only a positive expiry at or
            // before now disables the link and continue buttons.
            boolean expired = pending.expires > 0 && pending.expires <= System.currentTimeMillis() / 1000;
            if (pending.phase.equals("ready")) {
                text("Link this Google account to this Android installation?\n\n" + pending.email
                        + "\n\nCheck the email carefully. Linking preserves verified payment credit and does not create a payment order.", 17, INK);
                button("Link this account", () -> confirmAccount(pending), !expired);
                if (expired) { text("Sign-in expired. Cancel it to start again.", 14, MUTED); }
            } else if (pending.phase.equals("confirming")) {
                text("Your approval to link " + pending.email + " is saved. Check again retrieves or retries that exact approved link; another account cannot replace it while its result is uncertain.", 15, MUTED);
            } else if (pending.phase.equals("canceling")) {
                text("Cancellation is saved. Check again retries it exactly. No account link is approved by this app.", 15, MUTED);
            } else {
                text(!expired
                        ? "Sign-in is saved. Complete Google sign-in and review the browser link, then return and tap Check again. You must also approve the exact account email here before this installation can be linked."
                        : "Sign-in expired. Cancel it to start again.", 14, MUTED);
                button("Continue sign-in", this::signIn, !expired);
            }
        } else if (approved.isEmpty()) {
            button("Sign in / register with Google", this::signIn, true);
        }
        // Cancel is hidden while confirming or canceling, because those phases already carry a
        // saved request that Check again retries.
        if (pending != null && !pending.phase.equals("confirming") && !pending.phase.equals("canceling")) {
            button("Cancel sign-in", this::cancelSignIn, true);
        }
        if (!approved.isEmpty()) {
            // Restore is disabled while any sign-in flow is saved, to keep one account operation
            // at a time.
            button("Restore Android purchase · free", this::restoreAccount, pending == null);
        }
    }

    /**
     * Sends a recovery request prepared by the license with the arguments recovery and 0, through
     * the same create path as purchases.
     */
    private void recover() {
        execute(() -> sendSaved(new ActivationClient(ENDPOINT),
                license.prepare("recovery", 0)));
    }

    /**
     * Resends the saved request body unchanged, and only when the license reports that a retry is
     * due; otherwise the job ends as a success.
     */
    private void retry() {
        execute(() -> {
            if (!license.retrySubmission()) { return; }
            sendSaved(new ActivationClient(ENDPOINT), license.requestBody());
        });
    }

    /**
     * The variant may take over payment entirely; otherwise a saved payment is offered for retry
     * with empty reference and note, and a new payment goes to the receipt screen.
     */
    private void submitPayment() {
        if (VariantHooks.payment(activity, license, this::sendPayment)) { return; }
        if (license.paymentPrepared()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Retry saved payment reference?")
                    .setMessage("The first saved reference and payer note will be retried exactly. Your payment is still subject to the owner's bank verification.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Retry", (dialog, which) -> sendPayment("", ""))
                    .show();
            return;
        }
        openReceipt();
    }

    /**
     * The flags reuse an existing receipt screen instead of stacking a second copy.
     */
    private void openReceipt() {
        activity.startActivity(new Intent(activity, ReceiptActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /**
     * The note parameter shadows the field of that name; here it is the payer note passed to
     * preparePayment.
     */
    private void sendPayment(String reference, String note) {
        execute(() -> {
            String payment = license.preparePayment(reference, note);
            ActivationClient client = new ActivationClient(ENDPOINT);
            license.record(client.payment(license.orderId(), license.authorization(), payment));
            if (license.terminal() && license.capacity() != 10) {
                loadQuote(client);
            }
        });
    }

    private void saveQr() {
        if (qr == null) { return; }
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        create.addCategory(Intent.CATEGORY_OPENABLE);
        create.setType("image/*");
        // A first byte of 0x89 picks the .png file name and any other content the .jpg name.
        create.putExtra(Intent.EXTRA_TITLE, qr.length > 3 && (qr[0] & 0xff) == 0x89
                ? "EchoTally-bank-QR.png" : "EchoTally-bank-QR.jpg");
        // The result for request code 23 is handled by the hosting activity.
        activity.startActivityForResult(create, 23);
    }

    /**
     * The variant may replace this dialog; otherwise recovery is sent only after the user
     * confirms.
     */
    private void recoveryReview() {
        if (VariantHooks.recovery(activity)) { return; }
        new AlertDialog.Builder(activity)
                .setTitle("Request same-phone recovery?")
                .setMessage("This requests manual review for this same phone. The owner must verify your original purchase and same-phone evidence. Phone identity alone does not prove ownership. Account-linked Android purchases can restore free on another Android phone using the same Google account. Check account and purchase status before paying again.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Request review", (dialog, which) -> recover())
                .show();
    }

    /**
     * Combines the verified refresh with two catalog and QR conditions that VariantHooks.ready
     * weighs for this variant.
     */
    private boolean ready() {
        return checkoutVerified && VariantHooks.ready(
                catalog != null && catalog.optBoolean("configured") && catalog.optBoolean("payment_ready"),
                catalog != null && catalog.optBoolean("qrConfigured") && qr != null);
    }

    /**
     * Silently drops the call if a job is running or the panel is closed or hidden; the busy
     * render happens before the job is queued so buttons disable at once.
     */
    private void execute(Operation operation) {
        if (busy || closed || !visible) { return; }
        busy = true; render();
        jobs.execute(() -> {
            String problem = "";
            try { operation.run(); }
            catch (Exception caught) {
                // Exceptions without a message get a generic note that says saved state was kept.
                problem = caught.getMessage() == null
                        ? "Connection unavailable. Your saved request and activated counters are retained." : caught.getMessage();
            }
            final String completed = problem;
            handler.post(() -> {
                busy = false;
                if (!closed) {
                    // Failures increase errors and keep the message; success clears both and
                    // notifies the owner through the changed callback.
                    if (!completed.isEmpty()) { errors++; note = completed; }
                    else { errors = 0; note = ""; changed.run(); }
                    // Render and schedule run only while visible, and a browser prepared by signIn
                    // is opened only after a successful job.
                    if (visible) { render(); schedule(); if (completed.isEmpty() && browserToOpen != null) {
                        AccountJournal.Pending toOpen = browserToOpen; browserToOpen = null; openAccountBrowser(toOpen);
                    } }
                }
            });
        });
    }

    /**
     * Rebuilds the whole panel; Pro gets its own layout, and an unconfigured license stops after
     * the account section.
     */
    private void render() {
        body.removeAllViews();
        if (license.capacity() == 10) { renderPro(); return; }
        text(TierQuote.name(license.capacity()) + " plan", 26, INK);
        text("Current access: " + license.capacity() + " counter" + (license.capacity() == 1 ? "" : "s"), 17, TEAL);
        text("Full plan prices\nFree · 1 counter\nBasic · 3 counters · PHP 199\nStandard · 6 counters · PHP 599\nPro · 10 counters · PHP 999", 19, INK);
        text(accounts()
                ? "One-time purchase per platform. Paid counters restore free on another Android phone with the same account. Approved activation works offline."
                : "Account features are unavailable or not yet verified here. Check account and purchase status before paying again. Approved activation works offline. Purchases not linked to an account need owner review for free same-phone recovery; a factory reset or changed phone identity also needs review.", 14, MUTED);
        text("Internet is used for activation, accounts, bank QR, submitted payment receipts and online Free banner ads. Counting and voice recognition stay on this phone; microphone audio and count history are not sent to these services.", 14, MUTED);
        renderAccount();

        // An empty device identity gets its own explanation; other unconfigured cases show the
        // staged-build text.
        if (!license.configured()) {
            text(license.device.isEmpty()
                    ? "Paid activation is unavailable because this phone has no supported Android identity. Your free offline counter remains available."
                    : "Customer activation is not connected in this staged build. The free counter works offline. Payment is unavailable until the owner configures the service, public key and bank QR.", 16, MUTED);
            return;
        }
        if (busy) { text("Checking activation…", 16, TEAL); }
        if (!note.isEmpty()) { text(note + "\nYour current offline access is retained. Tap Check again to refresh.", 14, MUTED); }

        // request means a saved request body exists; pending comes from the license and controls
        // the order view and plan buttons.
        boolean request = !license.requestBody().isEmpty();
        boolean pending = license.pending();
        if (quote != null) {
            text("Registered plan: " + TierQuote.name(quote.current) + " · " + quote.current + " counter"
                    + (quote.current == 1 ? "" : "s") + "\nVerified paid credit: PHP " + quote.credit, 17, TEAL);
            if (quote.current != license.capacity()) {
                text("Registered plan and current offline access differ. Only a verified signed license can change offline access.", 14, MUTED);
            }
            if (quote.credit == 0 && quote.current > 1) {
                text("This activation has no verified paid credit. Higher tiers require their full plan price.", 14, MUTED);
            }
        }
        if (request) {
            text(license.requestMessage(), 17, TEAL);
            // The saved server response is parsed only to display order details; a parse failure
            // shows a retained-request note instead of breaking the panel.
            try {
                if (!license.response().isEmpty()) {
                    JSONObject response = new JSONObject(license.response());
                    text("Order " + response.getString("order_reference"), 14, MUTED);
                    if (pending) {
                        if ("purchase".equals(response.getString("kind"))) {
                            // Show the locally saved quote when there is one.
                            TierQuote.Plan saved = license.pendingQuote();
                            String amount = saved != null
                                    ? "Target: " + saved.target + " counters\nFull plan price: PHP " + saved.full
                                    + "\nVerified paid credit: PHP " + saved.credit + "\nAmount due for this order: PHP " + saved.due
                                    : "Amount due for this order: PHP " + response.getInt("amount_php");
                            text(amount, 17, INK);
                            // A JSON null is checked first, since optString would return it as the
                            // text null.
                            String reference = response.isNull("payment_reference") ? ""
                                    : response.optString("payment_reference", "");
                            if (!reference.isEmpty()) {
                                text("Payment reference submitted: " + reference
                                        + "\nWaiting for the owner's bank verification.", 14, MUTED);
                            }
                            if (response.optBoolean("receipt_submitted")) {
                                text("Receipt submitted · pending owner bank review. Approval follows the owner's bank verification; sharing a receipt never approves payment.", 16, TEAL);
                                button("Receipt status", this::openReceipt, true);
                                if (license.paymentPrepared()) {
                                    button("Retry saved payment reference", this::submitPayment, true);
                                }
                            } else if (!VariantHooks.paymentPanel(activity, body, license, this::submitPayment)) {
                                // Without a verified checkout no QR or account details are drawn,
                                // only a warning and receipt or retry buttons.
                                if (ready()) {
                                    JSONObject payment = catalog.getJSONObject("payment");
                                    text("1. Save QR\n2. Pay the exact amount in your bank app\n3. Attach or share your receipt with EchoTally", 17, INK);
                                    text(payment.getString("account_name") + "\n" + payment.getString("instructions"), 16, INK);
                                    ImageView image = new ImageView(activity);
                                    // qr is non-null here because ready() requires it.
                                    image.setImageBitmap(BitmapFactory.decodeByteArray(qr, 0, qr.length));
                                    image.setAdjustViewBounds(true);
                                    image.setContentDescription("Bank transfer QR supplied by the owner");
                                    // -1 is MATCH_PARENT width; the image is 280 dp tall.
                                    body.addView(image, new LinearLayout.LayoutParams(-1, dp(280)));
                                    button("Save bank QR", this::saveQr, true);
                                    button("Attach receipt", this::openReceipt, true);
                                    if (license.paymentPrepared()) {
                                        button("Retry saved payment reference", this::submitPayment, true);
                                    }
                                } else {
                                    text("Bank QR is unavailable. Do not pay until it is shown here.", 16, MUTED);
                                    button("Attach an existing receipt", this::openReceipt, true);
                                    if (license.paymentPrepared()) {
                                        button("Retry saved payment reference", this::submitPayment, true);
                                    }
                                }
                            }
                        } else {
                            text("Recovery review is free. No payment is requested.", 14, MUTED);
                        }
                    }
                }
            } catch (JSONException | IllegalArgumentException displayCorruption) {
                // An unreadable saved response still leaves the saved request and Check again available.
                text("Saved request is retained. Check again to refresh its details.", 14, MUTED);
            }
            // A pending request with no order id means the create reply never arrived, so the same
            // saved request is offered for retry.
            if (pending && license.orderId().isEmpty()) {
                TierQuote.Plan saved = license.pendingQuote();
                if (saved != null) {
                    text("Saved target: " + saved.target + " counters · amount due PHP " + saved.due, 16, INK);
                }
                button("Retry saved request", this::retry, true);
            }
        }

        // Plan choices appear only when nothing is pending, so a second order cannot be started
        // over a pending one.
        if (!pending) {
            if (quote == null) {
                text("Plan choices · full prices only. Verified paid credit and the amount due have not loaded. Connect and tap Check again before creating an order.", 15, MUTED);
                // Without a quote these buttons only sign in or refresh; for example, at capacity
                // 3 only the 6 and 10 counter tiers are listed.
                for (int choice : new int[]{3, 6, 10}) {
                    if (choice > license.capacity()) {
                        button(TierQuote.name(choice) + " · " + choice + " counters · full price PHP "
                                + TierQuote.price(choice), () -> {
                                    if (accountReady() && license.accountEmail().isEmpty()) { signIn(); return; }
                                    refresh();
                                }, true);
                    }
                }
            } else if (quote.current == 10) {
                text("Pro is the highest registered plan.", 18, TEAL);
            } else if (accounts() && !license.accountEmail().isEmpty() && quote.current > license.capacity()) {
                text("Your account has a paid Android plan. Tap Restore Android purchase above to activate its signed offline access on this phone before upgrading.", 16, TEAL);
            } else if (quote.current < license.capacity()) {
                text("Your verified offline access is higher than the registered quote. Contact the owner before another purchase.", 15, MUTED);
            } else {
                // Each plan button is enabled by accountReady when sign-in is needed, otherwise by
                // ready.
                for (TierQuote.Plan plan : quote.plans) {
                    text(TierQuote.name(plan.target) + " · " + plan.target + " counters · full price PHP "
                            + plan.full + "\nPaid credit PHP " + plan.credit + " · amount due PHP " + plan.due, 16, INK);
                    boolean needsAccount = accounts() && license.accountEmail().isEmpty();
                    String label = needsAccount
                            ? "Sign in / register for " + TierQuote.name(plan.target)
                            : (quote.current == 1 ? "Get " : "Upgrade to ") + TierQuote.name(plan.target) + " · PHP " + plan.due;
                    button(label, () -> {
                        if (needsAccount) { signIn(); return; }
                        // Plans whose from value is 1 are bought directly; others are confirmed in
                        // a dialog first.
                        if (plan.from == 1) { purchase(plan); return; }
                        // Upgrades from a paid plan are confirmed before the order is created.
                        new AlertDialog.Builder(activity)
                                .setTitle("Upgrade to " + TierQuote.name(plan.target) + "?")
                                .setMessage(VariantHooks.text("Full plan price: PHP " + plan.full
                                        + "\nVerified paid credit: PHP " + plan.credit
                                        + "\nAmount due: PHP " + plan.due + "\n\nYour current offline access stays available while payment is reviewed. An order is created before you pay."))
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Create upgrade order", (dialog, which) -> purchase(plan))
                                .show();
                    }, needsAccount ? accountReady() : ready());
                }
                // Shown under the plan list when checkout is not verified, which also means the
                // buy buttons are disabled.
                if (!ready()) {
                    text("Bank QR payment is unavailable. No payment is requested.", 14, MUTED);
                }
            }
            // Manual recovery is offered only without account features, and only when no quote is
            // loaded, the quote is below Pro or offline access is lower than the quote.
            if (!accounts() && (quote == null || quote.current < 10 || license.capacity() < quote.current)) {
                button("Recover same-phone purchase · free", this::recoveryReview,
                        catalog != null && catalog.optBoolean("configured"));
            }
        }
        // Resetting errors lets polling resume; a saved request that awaits a retry is resent
        // instead of a refresh.
        button("Check again", () -> { errors = 0; if (license.retrySubmission()) { retry(); } else { refresh(); } }, true);
    }

    /**
     * Pro layout: no plans or payment, only status, account and recovery controls, with Check
     * again disabled when the license is not configured.
     */
    private void renderPro() {
        text("Pro", 26, INK);
        text("10 counters · activated offline", 17, TEAL);
        if (busy) { text("Checking activation…", 16, TEAL); }
        if (!note.isEmpty()) { text(note + "\nYour Pro access is retained.", 14, MUTED); }
        if (license.pending() || license.status().equals("rejected") || license.status().equals("recovery_not_found")) {
            text(license.requestMessage(), 16, INK);
        }
        if (license.retrySubmission()) {
            text("The saved request has no confirmed response. Check again retries that exact request; no replacement is created.", 14, MUTED);
        }
        renderAccount();
        if (!accounts()) {
            text("Account features are unavailable or not yet verified here. Purchases not linked to an account need owner review for free same-phone recovery. Check account and purchase status before paying again.", 14, MUTED);
        }
        if (!license.configured()) {
            text("Recovery is unavailable in this build. Pro counting remains available offline.", 14, MUTED);
        }
        if (!accounts()) {
            // Recovery goes to review when nothing is pending, resends a request that never got an
            // order id, and otherwise just refreshes.
            Runnable recoveryAction = () -> {
                if (!license.pending()) {
                    recoveryReview();
                } else if (license.orderId().isEmpty()) {
                    retry();
                } else {
                    refresh();
                }
            };
            // While pending, the button depends on whether the saved request is a recovery;
            // otherwise it needs a configured catalog.
            boolean recoveryEnabled = license.configured()
                    && (license.pending()
                    ? license.recoveryRequest()
                    : catalog != null && catalog.optBoolean("configured"));
            button("Recover same-phone purchase", recoveryAction, recoveryEnabled);
        }
        button("Check again", () -> {
            errors = 0;
            if (license.retrySubmission()) { retry(); } else { refresh(); }
        }, license.configured());
    }


    /**
     * Converts dp to pixels; for example, 280 dp at density 2.0 gives 560 pixels.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Appends one text line to the panel, passing every string through VariantHooks.text first.
     */
    private void text(String value, int size, int color) {
        TextView view = new TextView(activity);
        // Let the variant adjust every visible string.
        view.setText(VariantHooks.text(value));
        // The int overload of setTextSize uses scaled pixels, so sizes follow the user's font
        // setting.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(7), 0, dp(7));
        body.addView(view);
    }

    /**
     * Appends a full-width button; labels are not passed through VariantHooks.text, unlike text().
     */
    private void button(String label, Runnable action, boolean enabled) {
        Button view = new Button(activity);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(INK);
        view.setMinHeight(dp(52));
        GradientDrawable background = new GradientDrawable();
        background.setColor(PALE);
        background.setCornerRadius(dp(14));
        view.setBackground(background);
        // Every button is disabled while a job runs, whatever enabled says.
        view.setEnabled(enabled && !busy);
        view.setOnClickListener(ignored -> action.run());
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.bottomMargin = dp(10);
        body.addView(view, layout);
    }
}
