/*
 * Drives AccountJournal through its flow phases, with a Store backed by the saved field, so every
 * call reads back what the previous call persisted. A flow goes from starting at begin, to polling
 * once started, to ready, then to confirming. cancel followed by complete with the original
 * verifier clears it. The second test checks the refusals: a foreign link, an expired start,
 * polling with no flow or past expiry, and a stored state missing its fields.
 */
package com.draretra.frytally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AccountJournalTest {
    private static final String ORIGIN = "https://license-api.example";
    private static final String FLOW = "flow-0123456789abcdef";
    private static final String LINK = ORIGIN + "/account/link/" + FLOW;
    private String saved = "";
    private final AccountJournal journal = new AccountJournal(new AccountJournal.Store() {
        @Override public String load() { return saved; }
        @Override public void save(String value) { saved = value; }
    }, ORIGIN, "/account/link");

    @Test
    public void theChallengeIsTheUnpaddedBase64UrlSha256OfTheVerifier() {
        // The challenge is the SHA-256 of the verifier, Base64url-encoded without padding, so this
        // fixed pair pins the encoding.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                AccountJournal.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
    }

    @Test
    public void aFlowMovesThroughItsPhasesAndResendsItsConfirmationAsSaved() {
        AccountJournal.Pending begun = journal.begin();
        assertEquals("starting", begun.phase);
        assertEquals(0, begun.expires);
        assertEquals("polling", journal.started(begun.verifier, FLOW, LINK, 1000, 100).phase);
        // confirm before ready is a state error, not an argument error.
        assertThrows(IllegalStateException.class, () -> journal.confirm(100));
        journal.ready("owner@example.com", "token-1", 1000, 200);
        assertEquals("confirming", journal.confirm(300).phase);
        // A later confirm returns the same saved token rather than a new one.
        assertEquals("token-1", journal.confirm(400).confirmation);
        journal.cancel();
        // A cancel after confirmation stays in canceling until complete with the same verifier
        // clears the flow.
        assertEquals("canceling", journal.current().phase);
        journal.complete(begun.verifier);
        assertNull(journal.current());
    }

    @Test
    public void expiredUnstartedOrForeignFlowsAreRefused() {
        AccountJournal.Pending begun = journal.begin();
        assertThrows(IllegalArgumentException.class,
                () -> journal.started(begun.verifier, FLOW, "https://other.example/account/link/" + FLOW, 1000, 100));
        assertThrows(IllegalArgumentException.class, () -> journal.started(begun.verifier, FLOW, LINK, 100, 100));
        // With no started flow, polling is a state error.
        assertThrows(IllegalStateException.class, () -> journal.polling(100));
        journal.cancel();
        // Cancelling a flow that never started clears it at once, unlike the confirmed flow in the
        // first test.
        assertNull(journal.current());
        journal.started(journal.begin().verifier, FLOW, LINK, 1000, 100);
        // Polling at the expiry time itself is refused.
        assertThrows(IllegalStateException.class, () -> journal.polling(1000));
        assertThrows(IllegalArgumentException.class, () -> AccountJournal.browser("https://other.example", LINK, FLOW));
        AccountJournal.browser(ORIGIN, LINK, FLOW);
        // A stored phase of ready without its other fields makes current() throw instead of
        // returning a partial flow.
        saved = "{\"phase\":\"ready\"}";
        assertThrows(IllegalStateException.class, journal::current);
    }
}
