/*
 * Static checks for spoken phrases, step sizes and running totals, plus VoiceGate, which decides
 * whether a final speech result counts. voiceDelta joins the gate's decision to the pause state
 * and step size.
 */
package com.draretra.frytally;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Pure EchoTally rules, free of Android framework types. */
public final class TallyRules {
  public static final int MAX_STEP = 1_000_000;
  public static final long MAX_TOTAL = 1_000_000_000L;

  public static String normalize(String raw) {
    // Null gives ""; "  Next   Please " gives "next please".
    return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
  }

  public static String phrase(String raw) {
    String s = normalize(raw);
    // Allows one to four lowercase words, each with at most one apostrophe part. "don't stop"
    // passes; "rock'n'roll" and an empty string fail.
    if (!s.matches("[a-z]+(?:'[a-z]+)?(?: [a-z]+(?:'[a-z]+)?){0,3}") || s.length() > 48) {
      throw new IllegalArgumentException("Use 1–4 English words, up to 48 letters/spaces.");
    }
    return s;
  }

  public static int step(String raw) {
    // At most seven digits, so parseInt cannot overflow; "0" and "2000000" fail the range check.
    if (raw == null || !raw.trim().matches("[0-9]{1,7}")) {
      throw new IllegalArgumentException("Enter a whole-number increment.");
    }
    int value = Integer.parseInt(raw.trim());
    if (value < 1 || value > MAX_STEP) {
      throw new IllegalArgumentException("Increment must be 1 to 1,000,000.");
    }
    return value;
  }

  public static long add(long current, long delta) {
    // Inputs are checked before adding, so the sum cannot overflow a long; add(5, -10) throws.
    if (current < 0 || current > MAX_TOTAL || delta < -MAX_TOTAL || delta > MAX_TOTAL) {
      throw new IllegalArgumentException("Count must stay between 0 and 1,000,000,000.");
    }
    long result = current + delta;
    if (result < 0 || result > MAX_TOTAL) {
      throw new IllegalArgumentException("Count must stay between 0 and 1,000,000,000.");
    }
    return result;
  }

  /** Fail-closed voice policy: only an unpaused match adds a step. */
  public static int voiceDelta(VoiceGate.Decision decision, boolean paused, int step) {
    // The step goes through step() again, so an out-of-range step throws instead of adding.
    return decision == VoiceGate.Decision.MATCH && !paused ? step(Integer.toString(step)) : 0;
  }

  /** Single-consumer final-result gate: one result ID authorizes at most one tap. */
  public static final class VoiceGate {
    public enum Decision { MATCH, PARTIAL, DUPLICATE, UNKNOWN_WORD }

    private final Set<String> wanted = new HashSet<>();
    /**
     * Only increases. Each final result must carry a higher id than the last one seen.
     */
    private long lastId = -1;

    public VoiceGate(String calibratedTrigger) {
      this(calibratedTrigger, Collections.<String>emptySet());
    }

    /** The trigger is mandatory; aliases are optional extra matches. */
    public VoiceGate(String calibratedTrigger, Collection<String> calibratedAliases) {
      wanted.add(phrase(calibratedTrigger));
      for (String alias : calibratedAliases) wanted.add(phrase(alias));
    }

    /**
     * An empty collection gives a gate that never matches.
     */
    public VoiceGate(Collection<String> calibratedWords) {
      for (String word : calibratedWords) wanted.add(phrase(word));
    }

    public boolean accept(long recognitionId, boolean isFinal, String text) {
      return decide(recognitionId, isFinal, text) == Decision.MATCH;
    }

    /**
     * Partial results never use up an id. A final id is recorded before matching, so a final
     * result with an unknown word still uses up its id.
     */
    public Decision decide(long recognitionId, boolean isFinal, String text) {
      if (!isFinal) return Decision.PARTIAL;
      if (recognitionId <= lastId) return Decision.DUPLICATE;
      lastId = recognitionId;
      return wanted.contains(normalize(text)) ? Decision.MATCH : Decision.UNKNOWN_WORD;
    }
  }
}
