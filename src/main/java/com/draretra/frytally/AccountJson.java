/*
 * Parses the activation service's account answers into small immutable values and refuses any
 * answer whose set of keys differs from the expected one. Each reader first calls fields to match
 * the exact set of keys, then reads each value through a type-checked accessor. result also checks
 * that the status agrees with the other fields. approved and license then act on a parsed Result:
 * approved compares its email with the reviewed flow, and license applies its licence once it
 * verifies.
 */
package com.draretra.frytally;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Strict readers for the activation service's account answers; a missing, unknown or wrongly
 * typed field throws IllegalArgumentException. The shapes are:
 * <ul>
 * <li>account_binding: {"enabled": bool, "configured": bool}</li>
 * <li>start: {"flow_id": string, "browser_url": string, "expires_at": seconds}</li>
 * <li>status, poll, confirm and restore: {"status": "pending" | "ready" | "linked" | "none",
 * "email": string, "confirmation_token": string or null, "expires_at": seconds,
 * "license": string or null}</li>
 * <li>cancel: {"status": "cancelled"}</li>
 * </ul>
 */
public final class AccountJson {
    private AccountJson() {}

    public static final class Config {
        public final boolean enabled, configured;

        Config(boolean enabled, boolean configured) { this.enabled = enabled; this.configured = configured; }
    }

    public static final class Started {
        public final String flow, url;
        public final long expires;

        Started(String flow, String url, long expires) { this.flow = flow; this.url = url; this.expires = expires; }
    }

    /** license is null when the answer carries none. */
    public static final class Result {
        public final boolean pending, ready;
        public final String email, confirmation, license;
        public final long expires;

        Result(boolean pending, boolean ready, String email, String confirmation, long expires, String license) {
            this.pending = pending; this.ready = ready; this.email = email;
            this.confirmation = confirmation; this.expires = expires; this.license = license;
        }
    }

    /**
     * Removes each key of the answer from the set of required names. A key not in the set throws
     * as unexpected, and any name left over throws as incomplete. Example: {"enabled": true} given
     * to config leaves "configured" in the set and fails.
     */
    private static void fields(JSONObject object, String... required) {
        Set<String> allowed = new HashSet<>(Arrays.asList(required));
        Iterator<String> names = object.keys();
        while (names.hasNext()) {
            if (!allowed.remove(names.next())) throw new IllegalArgumentException("Unexpected account field.");
        }
        if (!allowed.isEmpty()) throw new IllegalArgumentException("Incomplete account answer.");
    }

    private static boolean bool(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        // A JSON null arrives as JSONObject.NULL, not a Boolean, so it fails here; fields has
        // already shown the key is present.
        if (!(value instanceof Boolean)) throw new IllegalArgumentException("Invalid account field: " + name);
        return (Boolean) value;
    }

    private static String string(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof String)) throw new IllegalArgumentException("Invalid account field: " + name);
        return (String) value;
    }

    /** A JSON null gives null. */
    private static String optional(JSONObject object, String name) throws JSONException {
        // Only these fields take null; a number or boolean in them still fails in string.
        return object.isNull(name) ? null : string(object, name);
    }

    public static Config config(JSONObject value) throws JSONException {
        fields(value, "enabled", "configured");
        return new Config(bool(value, "enabled"), bool(value, "configured"));
    }

    public static Started started(JSONObject value, String origin, String linkPath) throws JSONException {
        fields(value, "flow_id", "browser_url", "expires_at");
        String flow = string(value, "flow_id");
        String url = string(value, "browser_url");
        // Makes the same link check as AccountJournal.started, so a bad flow id or link fails
        // while the answer is read, before anything is saved.
        if (!url.equals(AccountJournal.link(origin, linkPath, flow))) {
            throw new IllegalArgumentException("Unexpected sign-in link.");
        }
        return new Started(flow, url, TierQuoteJson.number(value, "expires_at"));
    }

    /** Pending and ready answers belong to a linking flow; the others to status and restore too. */
    public static Result result(JSONObject value, boolean linked) throws JSONException {
        // All five keys must be present, even when their value is null.
        fields(value, "status", "email", "confirmation_token", "expires_at", "license");
        String status = string(value, "status");
        String email = string(value, "email");
        String confirmation = optional(value, "confirmation_token");
        long expires = TierQuoteJson.number(value, "expires_at");
        String license = optional(value, "license");
        boolean pending = status.equals("pending"), ready = status.equals("ready");
        boolean valid;
        // The status decides which combinations pass. Example: "ready" with email "a", token "t",
        // expires_at 90 and license null passes only when linked is true, and the same answer with
        // a licence string fails. "linked" puts no condition on expiry or licence, and "none" none
        // on expiry.
        switch (status) {
            case "pending": valid = linked && email.isEmpty() && confirmation == null && license == null && expires > 0; break;
            case "ready": valid = linked && !email.isEmpty() && confirmation != null && !confirmation.isEmpty() && license == null && expires > 0; break;
            case "linked": valid = !email.isEmpty() && confirmation == null; break;
            case "none": valid = email.isEmpty() && confirmation == null && license == null; break;
            default: valid = false;
        }
        if (!valid) throw new IllegalArgumentException("Unexpected account answer.");
        // A null token becomes "", so Result.confirmation is never null, while license keeps its
        // null.
        return new Result(pending, ready, email, confirmation == null ? "" : confirmation, expires, license);
    }

    /** Throws unless the linked email is the one the user reviewed. */
    public static void approved(Result result, AccountJournal.Pending reviewed) {
        // An empty linked email fails even when the reviewed email is also empty.
        if (result.email.isEmpty() || !result.email.equals(reviewed.email)) {
            throw new IllegalStateException("The linked account is not the one you reviewed. Existing access is retained.");
        }
    }

    /** Applies a licence the result carries, verified as LicenseVerifier verifies it. */
    public static void license(Result result, OfflineEntitlement entitlement, String device, String pin, String publicKey) {
        // An answer without a licence leaves the entitlement untouched.
        if (result.license == null) return;
        // A capacity of 1 from LicenseVerifier counts as failure, and the entitlement is not
        // changed.
        if (LicenseVerifier.capacity(result.license, device, pin, publicKey) == 1) {
            throw new IllegalArgumentException("Account license could not be verified. Your previous capacity is retained.");
        }
        entitlement.accept(result.license);
    }

    /**
     * The answer must be exactly {"status": "cancelled"}.
     */
    public static void cancelled(JSONObject value) throws JSONException {
        fields(value, "status");
        if (!"cancelled".equals(string(value, "status"))) throw new IllegalArgumentException("Unexpected cancellation.");
    }
}
