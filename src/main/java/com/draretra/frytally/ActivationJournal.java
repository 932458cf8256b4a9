/*
 * Keeps one activation request and its payment details in a string key-value Store and derives the
 * request's state from the saved values. It uses the keys secret, request, status, order, response
 * and payment. purchase and request create a request body once, then keep returning the saved one
 * until the status becomes terminal, so retries resend the same idempotency key. A body built from
 * a quote is saved behind a marker line and the encoded plan, which body and quote split off
 * again. Every public instance method is synchronized on the journal.
 */
package com.draretra.frytally;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

/** Durable journal of one activation request and its payment details. */
public final class ActivationJournal {
  /**
   * Callers treat an empty string as an absent value and call methods on whatever get returns.
   */
  public interface Store { String get(String key); void put(String key, String value); }

  public enum State {
    EMPTY, AWAITING_CONFIRMATION, PENDING_RECOVERY, PENDING_PURCHASE, APPROVED, REJECTED,
    RECOVERY_NOT_FOUND
  }

  public static final String RECOVERY_NOT_FOUND = "recovery_not_found";

  private final Store store;

  public ActivationJournal(Store store) { this.store = store; }

  /**
   * Returns the saved 43-character secret. If none is saved, it makes one from 32 random bytes as
   * unpadded URL-safe Base64 and saves it. A saved value of any other shape throws rather than
   * being replaced.
   */
  public synchronized String secret() {
    String existing = store.get("secret");
    if (existing.matches("[A-Za-z0-9_-]{43}")) return existing;
    if (!existing.isEmpty()) {
      throw new IllegalStateException(
          "Saved install credential is invalid. Contact the owner; the request was not replaced.");
    }
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    existing = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    store.put("secret", existing);
    return existing;
  }

  public synchronized boolean terminal() {
    String status = store.get("status");
    return status.equals("approved") || status.equals("rejected")
        || status.equals(RECOVERY_NOT_FOUND);
  }

  /**
   * True when a request is saved and its status is not one of the three terminal values.
   */
  public synchronized boolean pending() {
    return !store.get("request").isEmpty() && !terminal();
  }

  /**
   * True when a request is pending but no order has been saved yet; state reports this as
   * AWAITING_CONFIRMATION.
   */
  public synchronized boolean retrySubmission() {
    return pending() && store.get("order").isEmpty();
  }

  /** Marks the pending recovery request as not found after the server refuses recovery. */
  public synchronized boolean refuseRecovery(
      String requestBody, boolean nativeRequest, int httpStatus, String errorCode) {
    // Every condition must hold: a 409 with exactly this code, a native request, a pending request
    // with no saved order or response, and a body equal to the saved one. Otherwise nothing
    // changes and false is returned.
    if (httpStatus != 409 || !"no_recovery_entitlement".equals(errorCode) || !nativeRequest
        || !pending() || !store.get("order").isEmpty() || !store.get("response").isEmpty()) {
      return false;
    }
    if (requestBody == null || !requestBody.equals(body())) return false;
    store.put("status", RECOVERY_NOT_FOUND);
    return true;
  }

  /**
   * Terminal statuses are checked first, so a finished request never shows a pending state.
   * recovery only chooses between the two pending states once an order exists.
   */
  public synchronized State state(boolean recovery) {
    if (store.get("request").isEmpty()) return State.EMPTY;
    String status = store.get("status");
    if (status.equals(RECOVERY_NOT_FOUND)) return State.RECOVERY_NOT_FOUND;
    if (status.equals("approved")) return State.APPROVED;
    if (status.equals("rejected")) return State.REJECTED;
    return retrySubmission() ? State.AWAITING_CONFIRMATION
        : recovery ? State.PENDING_RECOVERY : State.PENDING_PURCHASE;
  }

  /**
   * EMPTY falls to the default branch and gives an empty string.
   */
  public static String message(State state, int authorizedCounters) {
    switch (state) {
      case RECOVERY_NOT_FOUND:
        return "No purchase was found for this phone. A new phone needs its own purchase.";
      case AWAITING_CONFIRMATION:
        return "Saved request awaiting submission or confirmation. Check again retries the same request.";
      case PENDING_RECOVERY:
        return "Same-phone recovery is pending free owner review. No payment is requested.";
      case PENDING_PURCHASE:
        return "Pending owner review · payment is not yet verified";
      case APPROVED:
        return "Request approved · current offline access: " + authorizedCounters + " counters";
      case REJECTED:
        return "Request rejected by the owner · your current access is retained";
      default:
        return "";
    }
  }

  /**
   * Starts a quoted purchase record, which is laid out as this marker, the encoded plan, a
   * newline, then the JSON body.
   */
  private static final String QUOTED = "echo-order-quote-v1\n";
  public synchronized String body() {
    String stored = store.get("request");
    // A record without the marker is a plain body and is returned as saved.
    if (!stored.startsWith(QUOTED)) return stored;
    int line = stored.indexOf('\n', QUOTED.length());
    if (line < 0) throw new IllegalStateException("Saved quote is incomplete. Keep this request for review.");
    // The decoded plan is discarded; only the JSON after the plan line is returned.
    TierQuote.Plan.decode(stored.substring(QUOTED.length(), line));
    return stored.substring(line + 1);
  }

  public synchronized TierQuote.Plan quote() {
    String stored = store.get("request");
    if (!stored.startsWith(QUOTED)) return null;
    int line = stored.indexOf('\n', QUOTED.length());
    if (line < 0) throw new IllegalStateException("Saved quote is incomplete.");
    return TierQuote.Plan.decode(stored.substring(QUOTED.length(), line));
  }

  /**
   * Builds the opening fields of a request body and leaves the object open for the caller to
   * close. Each call draws a new random UUID as the idempotency key and calls secret, which may
   * create and save the secret.
   */
  private String prefix(String deviceHash, String kind) {
    if (!deviceHash.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid activation identity.");
    return "{\"device_hash\":\"" + deviceHash + "\",\"client_secret\":\"" + secret()
        + "\",\"idempotency_key\":\"" + UUID.randomUUID() + "\",\"kind\":\"" + kind + "\"";
  }

  public synchronized String purchase(String deviceHash, TierQuote.Plan plan) {
    String stored = store.get("request");
    // While a request is pending, the saved body is returned and the new plan is ignored, so a
    // retry keeps the same idempotency key.
    if (!stored.isEmpty() && !terminal()) return body();
    String body = prefix(deviceHash, "purchase") + ",\"counters\":" + plan.target
        + ",\"quote_revision\":" + plan.revision + "}";
    store.put("request", QUOTED + plan.encode() + "\n" + body);
    return body;
  }

  public synchronized String request(String deviceHash, String kind, int counters) {
    String stored = store.get("request");
    if (!stored.isEmpty() && !terminal()) return body();
    // Only purchase and recovery are accepted, and purchase only with 3, 6 or 10 counters; a
    // recovery body has no counters field.
    if (!(kind.equals("purchase") || kind.equals("recovery"))
        || (kind.equals("purchase") && counters != 3 && counters != 6 && counters != 10)) {
      throw new IllegalArgumentException("Invalid activation request.");
    }
    String body = prefix(deviceHash, kind)
        + (kind.equals("purchase") ? ",\"counters\":" + counters : "") + "}";
    store.put("request", body);
    return body;
  }

  /**
   * The first successful call saves the payment JSON; later calls return it unchanged and ignore
   * their arguments.
   */
  public synchronized String payment(String reference, String note) {
    String existing = store.get("payment");
    if (!existing.isEmpty()) return existing;
    // For example, " ab-12 " becomes "AB-12", which passes the 4-80 character rule.
    String operationReference = reference.trim().toUpperCase(Locale.US);
    String payerNote = note.trim();
    if (!operationReference.matches("[A-Z0-9_-]{4,80}")) {
      throw new IllegalArgumentException(
          "Use 4–80 letters, digits, hyphens or underscores from your transaction reference.");
    }
    // Control characters are refused, so only backslash and double quote need escaping in the JSON
    // string below.
    if (payerNote.length() > 240 || payerNote.matches("(?s).*[\\p{Cntrl}].*")) {
      throw new IllegalArgumentException(
          "Use a plain payer note of at most 240 characters.");
    }
    existing = "{\"payment_reference\":\"" + operationReference
        + "\",\"payer_note\":\""
        + payerNote.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    store.put("payment", existing);
    return existing;
  }
}
