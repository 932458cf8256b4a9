/*
 * Coordinates device activation in a private SharedPreferences file. An ActivationJournal holds
 * the current purchase or recovery request, an AccountJournal tracks a sign-in flow, and an
 * OfflineEntitlement stores the verified license token that sets capacity. Public methods are
 * synchronized; they build JSON bodies for the license server, and record and accountResult check
 * its replies before anything is persisted. Every write goes through save, which commits
 * synchronously and throws on failure. Several keys and the account path switch to play-specific
 * variants when ChannelAccess.current() returns a provider.
 */
package com.draretra.frytally;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseManager {
    private static final String PIN = "echo-tally-20261017-v1";
    private static final String PUBLIC =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAypxa3HmQJ56X5pZEmpFZ1Me5iCkoMJTezURlnSeLeBNyOGJkFM51BXUiKm+HknxaApT7lzCseUx1cgiWrzgnWQ+VW7cZlpSWp2LEFdSVElcCDRIX46jVwn/mGs9myH7PTuWKr+YbYFtQ789KCO1JxghOsQT35mfPoQ688BuN7AjS8OzLYDqCjzhe1WOC4SiSmCRpUIZ+E6w1TwdY34onNR52vj0qwKeUojWk9QeJcpp3XJpWPQup8jYKuyY0kN2GRGJ5J22UQZmDPFY9TeqHx7CEUvIeJ6pZe5qOYuHMQpW6bPheUICzmYiEVnTtXYn0F5f1g5ImvSnF3PqrebRZzQIDAQAB";
    /**
     * Hash of ANDROID_ID; when it is empty, configured() is false and activation calls refuse to
     * run.
     */
    public final String device;
    private final SharedPreferences prefs;
    private final ChannelAccess.Provider channel;
    private final ActivationJournal journal;
    private final OfflineEntitlement entitlement;
    private final AccountJournal accounts;
    public LicenseManager(Context context) {
        prefs = context.getSharedPreferences("customer-activation-v1", Context.MODE_PRIVATE);
        channel = ChannelAccess.current();
        // Journal writes go through this store, so request changes also reset the order fields
        // kept beside them.
        journal = new ActivationJournal(new ActivationJournal.Store() {
            @Override public String get(String key) { return prefs.getString(key, ""); }

            @Override public void put(String key, String value) {
                SharedPreferences.Editor edit = prefs.edit().putString(key, value);
                if (key.equals("request")) {
                    // A new request keeps only the newest terminal response.
                    if (terminal() && !response().isEmpty()) {
                        // terminal() and response() read the committed prefs, so they still
                        // describe the request being replaced.
                        edit.putString("previous-completed-response", response());
                    }
                    // A new request always starts pending with no order, response or payment, so
                    // record and finish see only its own results.
                    edit.putString("status", "pending").remove("order").remove("response")
                            .remove("payment");
                }
                save(edit);
            }
        });
        String android = null;
        // If the lookup throws, null is passed to deviceHash instead of failing construction.
        try {
            android = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {
        }
        device = LicenseVerifier.deviceHash(android);
        // Without a channel provider the flow uses the direct account key and link path; with one,
        // the play-prefixed key and path.
        accounts = new AccountJournal(
                new AccountJournal.Store() {
                    @Override public String load() {
                        return prefs.getString(channel == null ? "account-flow" : "play-account-flow", "");
                    }

                    @Override public void save(String value) {
                        LicenseManager.this.save(prefs.edit().putString(
                                channel == null ? "account-flow" : "play-account-flow", value));
                    }
                },
                "https://license-api.example",
                channel == null ? "/account/link" : "/play/account/link");
        entitlement = new OfflineEntitlement(new OfflineEntitlement.Store() {
            @Override public String load() { return prefs.getString("license", ""); }

            @Override public void save(String token) {
                LicenseManager.this.save(prefs.edit().putString("license", token));
            }
        }, device, PIN, PUBLIC);
        // Runs last, so the provider is bound to a manager whose fields are all assigned.
        ChannelAccess.bind(this);
    }

    public int capacity() {
        // The provider, when present, derives capacity from the entitlement's own value rather
        // than replacing it.
        return channel == null ? entitlement.capacity() : channel.capacity(entitlement.capacity());
    }
    public boolean configured() {
        return !device.isEmpty()
                && ActivationClient.validOrigin("https://license-api.example")
                && LicenseVerifier.validPin(PIN, PUBLIC);
    }
    public synchronized boolean accept(String token) { return entitlement.accept(token); }
    private void save(SharedPreferences.Editor edit) {
        // commit is synchronous; throwing stops callers from sending or discarding a request whose
        // state was not written.
        if (!edit.commit()) {
            throw new IllegalStateException(
                    "Activation could not be saved. Keep this request and retry.");
        }
    }
    private String secret() { return journal.secret(); }
    public synchronized String requestBody() { return journal.body(); }
    public synchronized boolean terminal() { return journal.terminal(); }
    public synchronized boolean pending() { return journal.pending(); }
    public synchronized boolean retrySubmission() { return journal.retrySubmission(); }
    public synchronized boolean recoveryRequest() {
        try {
            // An empty or malformed saved request counts as non-recovery instead of throwing.
            return "recovery".equals(new JSONObject(requestBody()).getString("kind"));
        } catch (JSONException error) {
            return false;
        }
    }

    public synchronized String requestMessage() {
        return ActivationJournal.message(journal.state(recoveryRequest()), capacity());
    }

    public synchronized boolean refuseRecovery(String geometry, int target, String orderBody) {
        return journal.refuseRecovery(geometry, recoveryRequest(), target, orderBody);
    }
    public synchronized TierQuote.Plan pendingQuote() { return journal.quote(); }
    public synchronized String quoteBody() throws JSONException {
        // Device hash plus journal secret; the account methods extend this body.
        return new JSONObject().put("device_hash", device).put("client_secret", secret()).toString();
    }
    public synchronized String orderId() { return prefs.getString("order", ""); }
    public synchronized String status() { return prefs.getString("status", ""); }
    public synchronized String response() { return prefs.getString("response", ""); }
    public synchronized String authorization() { return secret(); }

    public synchronized String accountEmail() {
        return prefs.getString(channel == null ? "account-email" : "play-account-email", "");
    }

    public synchronized AccountJournal.Pending accountFlow() { return accounts.current(); }

    public synchronized String accountIdentity() throws JSONException {
        // Refused when unconfigured, or when there is no channel provider and external payments
        // are off.
        if (!configured() || channel == null && !VariantHooks.externalPayments()) {
            throw new IllegalStateException("Customer accounts are unavailable in this build.");
        }
        return new JSONObject(quoteBody()).put("platform", "android").toString();
    }

    public synchronized String accountStart() throws JSONException {
        String body = accountIdentity();
        AccountJournal.Pending pending = accounts.begin();
        // Only the challenge is sent; the verifier stays in the saved flow until poll or confirm
        // sends it.
        return new JSONObject(body).put("code_challenge", AccountJournal.challenge(pending.verifier))
                .toString();
    }

    public synchronized void accountStarted(JSONObject value) throws JSONException {
        AccountJournal.Pending pending = accounts.current();
        if (pending == null) throw new IllegalStateException("No saved sign-in.");
        AccountJson.Started started = AccountJson.started(value, "https://license-api.example",
                channel == null ? "/account/link" : "/play/account/link");
        // Records the server's flow id, URL and expiry against the verifier saved by accountStart.
        accounts.started(pending.verifier, started.flow, started.url, started.expires,
                System.currentTimeMillis() / 1000);
    }

    public synchronized String accountPoll() throws JSONException {
        AccountJournal.Pending pending = accounts.polling(System.currentTimeMillis() / 1000);
        return new JSONObject(quoteBody()).put("flow_id", pending.flow)
                .put("code_verifier", pending.verifier).toString();
    }

    public synchronized String accountConfirm() throws JSONException {
        // confirm runs first and accountPoll then adds flow_id and code_verifier, so the body
        // carries those and confirmation_token.
        AccountJournal.Pending pending = accounts.confirm(System.currentTimeMillis() / 1000);
        return new JSONObject(accountPoll()).put("confirmation_token", pending.confirmation)
                .toString();
    }

    public synchronized boolean accountResult(JSONObject value, boolean linked) throws JSONException {
        // The saved flow is required only for linked results.
        AccountJournal.Pending pending = linked ? accounts.current() : null;
        AccountJson.Result result = AccountJson.result(value, linked);
        if (linked && pending == null) throw new IllegalStateException("No saved sign-in.");
        // Pending and ready results return false; only a final result with a non-empty email
        // returns true.
        if (result.pending) {
            if (result.expires != pending.expires) {
                throw new IllegalArgumentException("Sign-in expiry changed.");
            }
            return false;
        }
        if (result.ready) {
            accounts.ready(result.email, result.confirmation, result.expires,
                    System.currentTimeMillis() / 1000);
            return false;
        }
        if (linked) AccountJson.approved(result, pending);
        // The license is applied directly unless a channel provider declines direct account
        // licensing.
        if (channel == null || channel.directAccountLicense()) {
            AccountJson.license(result, entitlement, device, PIN, PUBLIC);
        }
        save(prefs.edit().putString(
                channel == null ? "account-email" : "play-account-email", result.email));
        // The flow is cleared only after the license and email were saved.
        if (linked) accounts.complete(pending.verifier);
        return !result.email.isEmpty();
    }

    public synchronized String cancelAccount() throws JSONException {
        accounts.cancel();
        AccountJournal.Pending pending = accounts.current();
        if (pending == null) return "";
        // An expired flow is cleared locally and returns "", so there is nothing to send;
        // otherwise a poll body is returned for the cancel request.
        if (pending.expires <= System.currentTimeMillis() / 1000) {
            accounts.complete(pending.verifier);
            return "";
        }
        return accountPoll();
    }

    public synchronized void accountCancelled(JSONObject value) throws JSONException {
        AccountJson.cancelled(value);
        AccountJournal.Pending pending = accounts.current();
        if (pending == null || !pending.phase.equals("canceling")) {
            throw new IllegalStateException("Sign-in cancellation changed.");
        }
        accounts.complete(pending.verifier);
    }

    public synchronized void reconcileAccount(JSONObject value) throws JSONException {
        AccountJournal.Pending pending = accounts.current();
        // Allowed only for a confirming flow whose expiry has passed.
        if (pending == null || !pending.phase.equals("confirming")
                || pending.expires > System.currentTimeMillis() / 1000) {
            throw new IllegalStateException("Account reconciliation is unavailable.");
        }
        if (AccountJson.result(value, false).email.isEmpty()) {
            // The expired flow did not link an account, so it is cleared.
            accounts.complete(pending.verifier);
            throw new IllegalStateException("The approved sign-in expired before linking. "
                    + "Start sign-in again; existing access is retained.");
        }
        accountResult(value, true);
    }
    public synchronized String prepare(String kind, int counters) throws JSONException {
        if (!configured()) throw new IllegalStateException("Activation is not configured for this build or phone.");
        String body = requestBody();
        // An unfinished saved request is returned unchanged, so retries resend the same body and
        // kind and counters are ignored.
        if (!body.isEmpty() && !terminal()) return body;
        if (!kind.equals("purchase") && !kind.equals("recovery")) throw new IllegalArgumentException();
        // Purchases must target 3, 6 or 10 counters; recovery skips the counter check.
        if (kind.equals("purchase") && counters != 3 && counters != 6 && counters != 10) throw new IllegalArgumentException();
        return journal.request(device, kind, counters);
    }

    public synchronized String preparePurchase(TierQuote.Plan plan) {
        if (!configured()) throw new IllegalStateException("Activation is unavailable. Existing access is retained.");
        return journal.purchase(device, plan);
    }

    public synchronized void rejectedUnsubmittedQuote() {
        // Dropping is allowed only while a quote exists and no order id has been recorded.
        if (!orderId().isEmpty() || journal.quote() == null) {
            throw new IllegalStateException("Keep this saved request until its result is known.");
        }
        save(prefs.edit().remove("request").remove("status").remove("response")
                .remove("payment"));
    }

    public synchronized void record(JSONObject body) throws JSONException {
        // If any receipt field is present, receipt_submitted must be a boolean; true needs an
        // accepted MIME type and a 64-char lowercase hex hash, false needs both fields present as
        // JSON null.
        if (body.has("receipt_submitted") || body.has("receipt_mime")
                || body.has("receipt_sha256")) {
            Object submissionValue = body.get("receipt_submitted");
            if (!(submissionValue instanceof Boolean)) {
                throw new IllegalArgumentException(
                        "Unexpected receipt confirmation. Saved access is retained.");
            }
            boolean submission = (Boolean) submissionValue;
            if (submission) {
                if (!ReceiptRules.mime(body.getString("receipt_mime"))
                        || !body.getString("receipt_sha256").matches("[0-9a-f]{64}")) {
                    throw new IllegalArgumentException("Invalid receipt confirmation.");
                }
            } else if (!body.has("receipt_mime") || !body.has("receipt_sha256")
                    || !body.isNull("receipt_mime") || !body.isNull("receipt_sha256")) {
                throw new IllegalArgumentException("Unexpected empty receipt confirmation.");
            }
        }
        String id = body.getString("order_id");
        String received = body.getString("status");
        JSONObject request = new JSONObject(requestBody());
        String kind = request.getString("kind");
        TierQuote.Plan plan = journal.quote();
        boolean recovery = kind.equals("recovery");
        // Recovery targets 1 counter at 0 due; a purchase owes the saved plan's due, or the list
        // price for its counters when no plan is saved.
        int target = recovery ? 1 : TierQuoteJson.integer(request, "counters");
        int due = recovery ? 0 : plan != null ? plan.due : TierQuote.price(target);
        // Reply must carry a UUID-shaped id matching any saved order, a known status, the
        // request's kind, PHP currency, the exact due amount, and reference "ET-" plus the id.
        if (!id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
                || (!orderId().isEmpty() && !orderId().equals(id))
                || !Arrays.asList("pending", "approved", "rejected").contains(received)
                || !kind.equals(body.getString("kind")) || !"PHP".equals(body.getString("currency"))
                || TierQuoteJson.integer(body, "amount_php") != due
                || !body.getString("order_reference").equals("ET-" + id)) {
            throw new IllegalArgumentException("Unexpected activation response. Your previous access is retained.");
        }
        if (request.has("quote_revision") && plan == null) {
            throw new IllegalArgumentException("Saved quote metadata is missing. Existing access is retained.");
        }
        // Any quote field marks the reply as versioned, which then requires v = 1 and every quote
        // field.
        boolean versioned = body.has("plan_price_php") || body.has("credit_php")
                || body.has("from_counters") || body.has("quote_revision")
                || body.has("counters") || body.has("v");
        if (plan != null) {
            // A saved plan demands a versioned reply and a request whose target and revision still
            // match the plan.
            if (target != plan.target
                    || TierQuoteJson.number(request, "quote_revision") != plan.revision
                    || !versioned) {
                throw new IllegalArgumentException("Saved order quote changed.");
            }
        }
        // Recovery orders are verified against the server's counters; purchases against the request.
        int verified = target;
        if (versioned) {
            if (TierQuoteJson.number(body, "v") != 1) {
                throw new IllegalArgumentException("Unknown order version.");
            }
            int counters = TierQuoteJson.integer(body, "counters");
            int planPrice = TierQuoteJson.integer(body, "plan_price_php");
            int credit = TierQuoteJson.integer(body, "credit_php");
            int from = TierQuoteJson.integer(body, "from_counters");
            long revision = TierQuoteJson.number(body, "quote_revision");
            // Recovery quotes must be free, name a tier other than 1, and have from_counters equal
            // to counters; that count becomes the license target.
            if (recovery) {
                if (planPrice != 0 || credit != 0 || !TierQuote.tier(counters)
                        || counters == 1 || from != counters) {
                    throw new IllegalArgumentException("Unexpected recovery quote.");
                }
                verified = counters;
            } else if (plan != null) {
                plan.validate(counters, planPrice, credit, from, revision, due);
            } else {
                // A purchase without a saved plan is checked against a plan built from its target
                // and list price.
                new TierQuote.Plan(1, target, TierQuote.price(target),
                        0, due, 0L).validate(counters, planPrice, credit, from, revision, due);
            }
        }
        // Only approved replies carrying a non-null license install a token, and it must verify
        // for the verified counter count.
        if ("approved".equals(received) && !body.isNull("license")) {
            String token = body.getString("license");
            if (!entitlement.acceptForTarget(token, verified)) {
                throw new IllegalArgumentException("Activation signature or target could not be verified. Your previous capacity is retained.");
            }
        }
        // Persisted only after every check passed, so a rejected reply leaves the prior order
        // state intact.
        save(prefs.edit().putString("order", id).putString("status", received)
                .putString("response", body.toString()));
    }
    public synchronized String preparePayment(String method, String reference) throws JSONException {
        return journal.payment(method, reference);
    }
    public synchronized boolean paymentPrepared() {
        return !prefs.getString("payment", "").isEmpty();
    }
    public synchronized void finish() {
        // Refused until terminal; the response moves to the previous-completed slot and the
        // request, order, status and payment are cleared together.
        if (!terminal()) throw new IllegalStateException("Keep this pending request until its result is known.");
        save(prefs.edit().putString("previous-completed-response", response()).remove("request")
                .remove("order").remove("response").remove("status").remove("payment"));
    }
}
