package com.draretra.frytally;

/** Manages the signed local fallback grant and its verified capacity. */
public final class OfflineEntitlement {
    public interface Store {
        String load();
        void save(String license);
    }

    private final Store store;
    private final String device;
    private final String kid;
    private final String key;
    /**
     * Volatile so capacity() reads without the lock.
     */
    private volatile int capacity;

    public OfflineEntitlement(Store store, String device,
                              String kid, String key) {
        this.store = store;
        this.device = device;
        this.kid = kid;
        this.key = key;
        capacity = LicenseVerifier.capacity(
                store.load(), device, kid, key);
    }

    public int capacity() {
        return capacity;
    }

    /** Stores a verified grant only if it does not lower the current capacity. */
    public synchronized boolean accept(String license) {
        int next = LicenseVerifier.capacity(license, device, kid, key);
        // A verified capacity of 1 is treated as no grant and is never stored.
        if (next == 1 || next < capacity) return false;
        store.save(license);
        capacity = next;
        return true;
    }

    /**
     * Accepts a verified grant that covers at least the target capacity; it is
     * stored only if it does not lower the current capacity.
     */
    public synchronized boolean acceptForTarget(
            String license, int targetCapacity) {
        // Only targets 1, 3, 6 and 10 are accepted.
        if (targetCapacity != 1 && targetCapacity != 3
                && targetCapacity != 6 && targetCapacity != 10) return false;
        int next = LicenseVerifier.capacity(license, device, kid, key);
        if (next == 1 || next < targetCapacity) return false;
        // Returns true even when the grant is below the current capacity and is not stored.
        if (next >= capacity) {
            store.save(license);
            capacity = next;
        }
        return true;
    }
}
