package com.draretra.frytally;

/** Stores the first accepted receipt identity (MIME type and digest) for each
 * confirmed order and rejects any different receipt for that order. */
public final class ReceiptJournal {
    /**
     * Implementations must return an empty string, never null, for an order with no stored
     * receipt; every caller calls isEmpty on the result.
     */
    public interface Store {
        String get(String requestId);

        void put(String requestId, String value);
    }

    private final Store store;

    public ReceiptJournal(Store store) {
        this.store = store;
    }

    /**
     * Both parts are validated, so a stored binding is always "mime\nhash" with a 64-character
     * lowercase hex digest.
     */
    private static String binding(String mime, String hash) {
        if (!ReceiptRules.mime(mime) || hash == null || !hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid saved receipt.");
        }
        return mime + "\n" + hash;
    }

    /**
     * Only checks and never writes. An order with no stored binding accepts any valid receipt.
     */
    public synchronized void check(String requestId, String mime, String hash) {
        if (!ReceiptRules.order(requestId)) {
            throw new IllegalArgumentException("A confirmed purchase order is required.");
        }
        String next = binding(mime, hash);
        String current = store.get("order." + requestId);
        if (!current.isEmpty() && !current.equals(next)) {
            throw new IllegalStateException("The first receipt for this order is fixed. Keep or retry that exact receipt; contact the owner if it was incorrect.");
        }
    }

    /**
     * The first stored binding wins. Freezing the same receipt again is a no-op; freezing a
     * different one throws from check.
     */
    public synchronized void freeze(String requestId, String mime, String hash) {
        check(requestId, mime, hash);
        String key = "order." + requestId;
        if (store.get(key).isEmpty()) {
            /* Only the MIME type and digest are stored, never the receipt bytes. */
            store.put(key, binding(mime, hash));
        }
    }


    public synchronized boolean frozen(String requestId) {
        return ReceiptRules.order(requestId) && !store.get("order." + requestId).isEmpty();
    }

    /** A receipt uploaded for one confirmed order may never retry another. */
    public static void sameOrder(String uploadedOrder, String requestedOrder) {
        // An empty uploaded order means the draft is not bound yet and passes. A null uploaded
        // order is rejected.
        if (!ReceiptRules.order(requestedOrder) || uploadedOrder == null
                || (!uploadedOrder.isEmpty()
                && !uploadedOrder.equals(requestedOrder))) {
            throw new IllegalStateException(
                    "This receipt belongs to another order. It cannot be reused for this purchase.");
        }
    }

}
