/*
 * Enforces a fixed offline tally allowance: consume() validates a running count and adds to it,
 * and limited() decides when the allowance applies.
 */
package com.draretra.frytally;

public final class OfflineTallyPolicy {
  public static final int LIMIT = 100;

  private OfflineTallyPolicy() {}

  /**
   * E.g. used 95: remaining is 5, so count 10 throws and count 5 returns 100; at 100 only count 0
   * passes.
   */
  public static int consume(int used, int count) {
    if (used < 0 || used > LIMIT || count < 0) {
      throw new IllegalArgumentException(
          "Offline tally allowance is invalid. Reset to continue.");
    }
    int remaining = LIMIT - used;
    if (count > remaining) {
      throw new IllegalArgumentException(
          count
              + " tallies were not saved. "
              + remaining
              + " offline tallies remain. Reset for another "
              + LIMIT
              + " or reconnect online.");
    }
    return used + count;
  }

  /** Limited only when not entitled, at capacity 1, and not exempt. */
  public static boolean limited(boolean entitled, int capacity, boolean exempt) {
    return !entitled && capacity == 1 && !exempt;
  }
}
