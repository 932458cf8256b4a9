/*
 * Keeps one account sign-in in the Store as a single JSON string and moves it through the phases
 * starting, polling, ready, confirming and canceling. begin saves a fresh verifier, started adds
 * the service's flow id, link and expiry, ready stores the proposed email and token, and confirm
 * marks it confirming. cancel and complete end the flow. Each step reloads the saved flow through
 * current and checks its phase, verifier or expiry before saving a new Pending. The methods are
 * synchronized, so each read, check and save runs whole on one journal.
 */
package com.draretra.frytally;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/** Durable journal of one account sign-in flow, kept as one saved string. */
public final class AccountJournal {
    /** load returns "" when nothing is saved; save("") clears the flow. */
    public interface Store { String load(); void save(String value); }

    /** One saved flow. expires is in epoch seconds, 0 while the start call is unanswered. */
    public static final class Pending {
        /**
         * Empty strings stand for values not known yet: flow and url until started, and email and
         * confirmation until ready.
         */
        public final String verifier, flow, url, phase, email, confirmation;
        public final long expires;

        Pending(String verifier, String flow, String url, String phase, String email,
                String confirmation, long expires) {
            this.verifier = verifier; this.flow = flow; this.url = url; this.phase = phase;
            this.email = email; this.confirmation = confirmation; this.expires = expires;
        }

        /**
         * Copies every field except phase, so the verifier, flow, reviewed email, token and expiry
         * carry over unchanged.
         */
        private Pending phase(String next) {
            return new Pending(verifier, flow, url, next, email, confirmation, expires);
        }
    }

    /**
     * origin and linkPath together give the only link that started accepts.
     */
    private final Store store;
    private final String origin;
    private final String linkPath;

    public AccountJournal(Store store, String origin, String linkPath) {
        this.store = store;
        this.origin = origin;
        this.linkPath = linkPath;
    }

    /** Returns null when no flow is saved; an unreadable saved flow throws IllegalStateException. */
    public synchronized Pending current() {
        String saved = store.load();
        if (saved.isEmpty()) return null;
        try {
            JSONObject value = new JSONObject(saved);
            // getString throws JSONException for a missing or non-string field, so a partly
            // written save is refused just like malformed JSON.
            Pending pending = new Pending(value.getString("verifier"), value.getString("flow"),
                    value.getString("url"), value.getString("phase"), value.getString("email"),
                    value.getString("confirmation"), TierQuoteJson.number(value, "expires"));
            // Repeats begin's format, a 43-character base64url verifier, and the five known
            // phases, so a saved string in any other shape is refused.
            if (!pending.verifier.matches("[A-Za-z0-9_-]{43}") || !java.util.Arrays.asList(
                    "starting", "polling", "ready", "confirming", "canceling").contains(pending.phase)) {
                throw new IllegalArgumentException();
            }
            return pending;
        } catch (JSONException | IllegalArgumentException unreadable) {
            // JSON errors and format errors both end here, so callers see one exception type, and
            // the saved string stays as it was.
            throw new IllegalStateException("Saved sign-in is unreadable. Existing offline access is retained.");
        }
    }

    private Pending save(Pending pending) {
        try {
            store.save(new JSONObject().put("verifier", pending.verifier).put("flow", pending.flow)
                    .put("url", pending.url).put("phase", pending.phase).put("email", pending.email)
                    .put("confirmation", pending.confirmation).put("expires", pending.expires).toString());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return pending;
    }

    /** Starts a new flow with a fresh PKCE code verifier: 32 random bytes, 43 base64url characters. */
    public synchronized Pending begin() {
        // 32 bytes is 256 bits; at 6 bits per character, unpadded base64url needs ceil(256/6) = 43
        // characters, the length current requires.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return save(new Pending(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes),
                "", "", "starting", "", "", 0));
    }

    /** The S256 code challenge: unpadded base64url of the verifier's SHA-256. */
    public static String challenge(String verifier) {
        try {
            // Base64url characters are all ASCII, so each character becomes one byte; the 32-byte
            // digest then encodes to 43 characters.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest
                    .getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Records the service's answer to the start call for the flow begun with this verifier. */
    public synchronized Pending started(String verifier, String flow, String url, long expires, long now) {
        Pending pending = current();
        // The verifier check ties this answer to the begin call that asked for it; if sign-in was
        // begun again meanwhile, the old answer is refused rather than written over the new flow.
        if (pending == null || !pending.phase.equals("starting") || !pending.verifier.equals(verifier)) {
            throw new IllegalStateException("Sign-in changed. Start sign-in again.");
        }
        // An expiry at or before now, including 0, is refused, so a saved polling flow always has
        // a positive expiry.
        if (expires <= now) throw new IllegalArgumentException("Sign-in expired. Start sign-in again.");
        // link also throws for a bad origin or for a flow id outside 16 to 128 characters of
        // letters, digits, '-' and '_'.
        if (!url.equals(link(origin, linkPath, flow))) throw new IllegalArgumentException("Unexpected sign-in link.");
        return save(new Pending(verifier, flow, url, "polling", "", "", expires));
    }

    /** Returns the flow for a poll body; its phase is unchanged. */
    public synchronized Pending polling(long now) {
        Pending pending = current();
        // An empty flow means the start call has not been answered. Flows in the ready, confirming
        // and canceling phases pass this check too.
        if (pending == null || pending.flow.isEmpty()) throw new IllegalStateException("No saved sign-in.");
        if (pending.expires <= now) {
            throw new IllegalStateException("Sign-in expired. Cancel sign-in, then start again.");
        }
        return pending;
    }

    /** Saves the email and confirmation token that the service proposes for review. */
    public synchronized Pending ready(String email, String confirmation, long expires, long now) {
        Pending pending = polling(now);
        // ready is accepted again, so a repeated poll can replace the proposal; confirming and
        // canceling flows are not reopened.
        if (!pending.phase.equals("polling") && !pending.phase.equals("ready")) {
            throw new IllegalStateException("Sign-in changed. Check again.");
        }
        if (email.isEmpty() || confirmation.isEmpty() || expires <= now) {
            throw new IllegalArgumentException("Unexpected sign-in review.");
        }
        return save(new Pending(pending.verifier, pending.flow, pending.url, "ready", email,
                confirmation, expires));
    }

    /** Saves the confirmation before it is sent, so a retry resends the same one. */
    public synchronized Pending confirm(long now) {
        Pending pending = polling(now);
        // A retry after a lost reply finds the flow already confirming and returns the same saved
        // token without saving again.
        if (pending.phase.equals("confirming")) return pending;
        if (!pending.phase.equals("ready")) throw new IllegalStateException("Review the proposed account first.");
        return save(pending.phase("confirming"));
    }

    /** A flow with a flow id becomes canceling; one without is dropped. */
    public synchronized void cancel() {
        Pending pending = current();
        if (pending == null) return;
        // Without a flow id there is nothing to cancel with the service, so the save is cleared at
        // once. Otherwise canceling stays saved until complete clears it or begin replaces it.
        if (pending.flow.isEmpty()) store.save("");
        else save(pending.phase("canceling"));
    }

    /** Clears the saved flow if it is the one begun with this verifier. */
    public synchronized void complete(String verifier) {
        Pending pending = current();
        // A verifier from an older flow leaves the current flow saved.
        if (pending != null && pending.verifier.equals(verifier)) store.save("");
    }

    /** Throws unless url is this origin's link page for the flow. */
    public static void browser(String origin, String url, String flow) {
        // Makes the same check as started, but with the path from ChannelAccess instead of this
        // journal's linkPath.
        if (!url.equals(link(origin, ChannelAccess.accountBrowserPath(), flow))) {
            throw new IllegalArgumentException("Unexpected sign-in link.");
        }
    }

    /** The link page of a flow, whose id must be safe in a path. */
    static String link(String origin, String linkPath, String flow) {
        if (!ActivationClient.validOrigin(origin) || !flow.matches("[A-Za-z0-9_-]{16,128}")) {
            throw new IllegalArgumentException("Unexpected sign-in link.");
        }
        // The result is origin, then linkPath, a slash and the flow id, with no further encoding.
        return origin + linkPath + "/" + flow;
    }
}
