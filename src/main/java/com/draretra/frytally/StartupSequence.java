/*
 * Turns elapsed milliseconds into a Frame of mostly 0-to-1 values: entry, blink, three timed taps
 * with arm, hit and ripple, and the final reveal. at is pure; advance returns the end frame for
 * every call made after cancel.
 */
package com.draretra.frytally;

/** Pure timeline used by the startup ceremony. */
final class StartupSequence {
  static final int DURATION = 4500;
  private static final int[] TAPS = {1100, 2000, 2900};

  private boolean ended;

  static final class Frame {
    final float enter, reveal, blink, arm, hit, ripple, dotPulse;
    final boolean rippleVisible;
    final int taps, pulseDot;
    Frame(float enter, float reveal, float blink, float arm, float hit,
        float ripple, float dotPulse, int taps, int pulseDot, boolean rippleVisible) {
      this.enter = enter; this.reveal = reveal; this.blink = blink; this.arm = arm;
      this.hit = hit; this.ripple = ripple; this.dotPulse = dotPulse; this.taps = taps;
      this.pulseDot = pulseDot; this.rippleVisible = rippleVisible;
    }
  }

  private static float clamp(float value) {
    return Math.max(0f, Math.min(1f, value));
  }

  /**
   * Smoothstep on a clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
   */
  private static float smooth(float value) {
    float x = clamp(value);
    return x * x * (3f - 2f * x);
  }

  /**
   * hit peaks at a tap and falls to 0 within 150 ms (t = 2060 gives 0.6 from the 2000 tap). The
   * arm rises over the 250 ms before a tap and falls over the 340 ms after it. The ripple runs
   * over 530 ms but stays hidden at the exact tap instant.
   */
  static Frame at(long elapsedMillis) {
    long t = Math.max(0L, Math.min(DURATION, elapsedMillis));
    int taps = 0;
    float hit = 0f, ripple = 0f, arm = 0f, dotPulse = 0f;
    int pulseDot = -1;
    boolean rippleVisible = false;
    for (int i = 0; i < TAPS.length; i++) {
      int tap = TAPS[i];
      if (t >= tap) taps++;
      long since = t - tap;
      hit = Math.max(hit, clamp(1f - Math.abs(since) / 150f));
      float pulse = clamp(1f - Math.abs(since) / 220f);
      if (pulse > dotPulse) { dotPulse = pulse; pulseDot = i; }
      if (t >= tap - 250 && t < tap)
        arm = smooth((since + 250f) / 250f);
      else if (t >= tap && t < tap + 340)
        arm = 1f - smooth(since / 340f);
      if (t >= tap && t < tap + 530) {
        rippleVisible = t > tap;
        ripple = since / 530f;
      }
    }
    // Entry takes 0–650 ms and reveal 3600–4500 ms; the blink rises over 1450–1505 ms and fades
    // over 1635–1690 ms.
    return new Frame(smooth(t / 650f), smooth((t - 3600f) / 900f),
        smooth((t - 1450f) / 55f) * (1f - smooth((t - 1635f) / 55f)),
        arm, hit, ripple, dotPulse, taps, pulseDot, rippleVisible);
  }

  Frame advance(long elapsedMillis) {
    return at(ended ? DURATION : elapsedMillis);
  }

  void cancel() { ended = true; }
}
