/*
 * Feeds AccountJson hand-built service answers and expects every shape it does not accept to be
 * refused with IllegalArgumentException. The refused shapes are missing or mistyped config fields,
 * an unknown key, an empty email, a ready answer without a token, a browser URL on another origin,
 * and a cancel answer that is still pending. The second test links a journal to one owner, then
 * shows that approved refuses a different email. It also shows that license stores nothing, and
 * leaves capacity at 1, both when the license is absent and when it fails verification.
 */
package com.draretra.frytally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AccountJsonTest {
    /**
     * JSONObject.NULL is needed for absent values, because org.json's put with a Java null removes
     * the key, and the parser would then see a missing field instead of a null one.
     */
    private static JSONObject answer(String status, String email, Object confirmation, long expires, Object license)
            throws Exception {
        return new JSONObject().put("status", status).put("email", email)
                .put("confirmation_token", confirmation).put("expires_at", expires).put("license", license);
    }

    @Test
    public void answersOfTheWrongShapeAreRefused() throws Exception {
        // A config answer without "configured" is refused.
        assertThrows(IllegalArgumentException.class, () -> AccountJson.config(new JSONObject().put("enabled", true)));
        // "enabled" must be a JSON boolean; the string "yes" is refused.
        assertThrows(IllegalArgumentException.class,
                () -> AccountJson.config(new JSONObject().put("enabled", "yes").put("configured", true)));
        // Any key beyond the five expected ones makes the whole answer invalid.
        assertThrows(IllegalArgumentException.class, () -> AccountJson.result(
                answer("linked", "a@example.com", JSONObject.NULL, 0, JSONObject.NULL).put("extra", 1), false));
        assertThrows(IllegalArgumentException.class,
                () -> AccountJson.result(answer("pending", "", JSONObject.NULL, 100, JSONObject.NULL), false));
        assertThrows(IllegalArgumentException.class,
                () -> AccountJson.result(answer("ready", "a@example.com", JSONObject.NULL, 100, JSONObject.NULL), true));
        // The browser_url is checked against the origin and path passed in, so a URL on another
        // host fails.
        assertThrows(IllegalArgumentException.class, () -> AccountJson.started(new JSONObject()
                .put("flow_id", "flow-0123456789abcdef").put("browser_url", "https://other.example/account/link/flow-0123456789abcdef")
                .put("expires_at", 100), "https://license-api.example", "/account/link"));
        assertThrows(IllegalArgumentException.class, () -> AccountJson.cancelled(new JSONObject().put("status", "pending")));
        assertTrue(AccountJson.result(answer("ready", "a@example.com", "t", 100, JSONObject.NULL), true).ready);
    }

    @Test
    public void onlyTheReviewedEmailIsLinkedAndOnlyAVerifiedLicenceApplies() throws Exception {
        // One-element arrays let the anonymous Store write to a local that must stay effectively
        // final.
        String[] saved = {""};
        AccountJournal journal = new AccountJournal(new AccountJournal.Store() {
            @Override public String load() { return saved[0]; }
            @Override public void save(String value) { saved[0] = value; }
        }, "https://license-api.example", "/account/link");
        AccountJournal.Pending begun = journal.begin();
        journal.started(begun.verifier, "flow-0123456789abcdef", "https://license-api.example/account/link/flow-0123456789abcdef", 1000, 1);
        journal.ready("owner@example.com", "t", 1000, 1);
        AccountJson.Result other = AccountJson.result(answer("linked", "other@example.com", JSONObject.NULL, 0, JSONObject.NULL), true);
        // The answer is linked, but for an email other than the one the journal reached ready
        // with, so approval is a state error.
        assertThrows(IllegalStateException.class, () -> AccountJson.approved(other, journal.current()));
        String[] stored = {""};
        OfflineEntitlement entitlement = new OfflineEntitlement(new OfflineEntitlement.Store() {
            @Override public String load() { return stored[0]; }
            @Override public void save(String license) { stored[0] = license; }
        }, "0".repeat(64), "kid", "key");
        // With a null license in the answer, this call returns without throwing and stores
        // nothing.
        AccountJson.license(other, entitlement, "0".repeat(64), "kid", "key");
        AccountJson.Result forged = AccountJson.result(answer("linked", "owner@example.com", JSONObject.NULL, 0, "a.b.c"), true);
        // "a.b.c" has a three-part token shape, but it must fail verification before anything is
        // stored.
        assertThrows(IllegalArgumentException.class, () -> AccountJson.license(forged, entitlement, "0".repeat(64), "kid", "key"));
        // Neither call wrote to the store, and the capacity stays at 1.
        assertEquals("", stored[0]);
        assertEquals(1, entitlement.capacity());
    }
}
