/*
 * Gates counter editing: an id is allowed only when it is between 1 and the limit and the limit is
 * one of the tiers 1, 3, 6 or 10.
 */
package com.draretra.frytally;

/** Allows editing only of counters within a supported counter limit. */
public final class CounterAccess {
    private CounterAccess() {}

    /**
     * Throws IllegalArgumentException for every id that allowed rejects.
     */
    public static void require(int counterId, int allowed) {
        if (!allowed(counterId, allowed))
            throw new IllegalArgumentException("This counter is read only. Upgrade to use it; saved counts and exports remain available.");
    }

    public static boolean allowed(int counterId, int allowed) {
        return counterId >= 1 && counterId <= allowed && (allowed == 1 || allowed == 3 || allowed == 6 || allowed == 10);
    }
}
