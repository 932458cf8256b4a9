/*
 * Holds one session's trigger phrase and its approved alternative phrases, with every phrase
 * normalized and checked by TallyRules.phrase. encode writes an approved calibration as
 * newline-separated text and decode reads it back for the same session id and trigger. decode
 * falls back to an empty, unapproved calibration when nothing is saved or the saved text is for
 * another session or trigger. Draft counts heard phrases, lets each one be ticked or unticked, and
 * approve turns the ticked set into a new approved calibration.
 */
package com.draretra.frytally;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** One saved vocabulary agreement, scoped by one tally's stable identity. */
public final class SessionCalibration {
  /**
   * Caps the alternatives a calibration may hold (the constructor throws past it) and the
   * candidates a Draft keeps (record refuses new words once reached).
   */
  public static final int MAX_WORDS = 100;

  public final long sessionId;
  public final String trigger;
  public final boolean approved;
  private final Set<String> alternatives;

  /**
   * Any phrase that fails TallyRules.phrase throws. Alternatives equal to the trigger are dropped
   * and duplicates collapse in first-seen order, so the cap applies after de-duplication: 150 raw
   * entries with 60 distinct phrases pass.
   */
  private SessionCalibration(long sessionId, String trigger, boolean approved,
      Collection<String> alternatives) {
    if (sessionId <= 0) throw new IllegalArgumentException("Invalid session.");
    this.sessionId = sessionId;
    this.trigger = TallyRules.phrase(trigger);
    this.approved = approved;
    LinkedHashSet<String> unique = new LinkedHashSet<>();
    for (String raw : alternatives) {
      String phrase = TallyRules.phrase(raw);
      if (!phrase.equals(this.trigger)) unique.add(phrase);
    }
    if (unique.size() > MAX_WORDS)
      throw new IllegalArgumentException("Too many alternatives.");
    // aliases() hands out this read-only view directly.
    this.alternatives = Collections.unmodifiableSet(unique);
  }

  /**
   * decode uses this as its fallback, and Draft can start from it.
   */
  public static SessionCalibration empty(long sessionId, String trigger) {
    return new SessionCalibration(sessionId, trigger, false, Collections.<String>emptySet());
  }

  public Set<String> aliases() { return alternatives; }

  /**
   * For session 42 this gives "session.42".
   */
  public String key() { return "session." + sessionId; }

  /**
   * Only approved calibrations can be written. Every line ends in a newline: id 7, trigger "next"
   * and alias "go" give "session-v1\n7\nnext\ngo\n".
   */
  public String encode() {
    if (!approved) throw new IllegalStateException("Review the words first.");
    StringBuilder out = new StringBuilder("session-v1\n")
        .append(sessionId).append('\n').append(trigger).append('\n');
    for (String word : alternatives) out.append(word).append('\n');
    return out.toString();
  }

  /**
   * A mismatched id or trigger returns the fallback, but a header or length problem throws. Each
   * alias line is checked again by the constructor, so a blank or invalid middle line also throws.
   */
  public static SessionCalibration decode(long sessionId, String trigger, String saved) {
    SessionCalibration fresh = empty(sessionId, trigger);
    if (saved == null || saved.isEmpty()) return fresh;
    if (saved.length() > 6000)
      throw new IllegalArgumentException("Invalid saved calibration.");
    // Limit -1 keeps the trailing empty string. The example above splits into five parts, and the
    // aliases are parts 3 to 3, that is ["go"]; with no aliases there are four parts and an empty
    // sublist.
    String[] lines = saved.split("\n", -1);
    if (lines.length < 4 || !lines[0].equals("session-v1"))
      throw new IllegalArgumentException("Invalid saved calibration.");
    // Compares against the normalized trigger, so a trigger argument of "Next" still matches the
    // saved "next".
    if (!lines[1].equals(Long.toString(sessionId)) || !lines[2].equals(fresh.trigger))
      return fresh;
    // A blank last element shows the final newline was written, so cut-off text is refused.
    if (!lines[lines.length - 1].matches("[ \\t\\r]*"))
      throw new IllegalArgumentException("Incomplete saved calibration.");
    return new SessionCalibration(sessionId, trigger, true,
        Arrays.asList(lines).subList(3, lines.length - 1));
  }

  /** UI-owned in-memory sample; the hidden trigger keeps its fixed slot. */
  public static final class Draft {
    private final SessionCalibration original;
    /**
     * Counts per normalized phrase, kept in the order the phrases were first heard.
     */
    private final LinkedHashMap<String, Sample> samples = new LinkedHashMap<>();
    /**
     * Starts with every previously approved alias ticked.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private int utterances;

    public Draft(SessionCalibration original) {
      this.original = original;
      selected.addAll(original.aliases());
    }

    /**
     * A live read-only view that follows later record calls.
     */
    public Map<String, Sample> samples() {
      return Collections.unmodifiableMap(samples);
    }

    /** Display order: approved words, then newly sampled, bounded together. */
    public Set<String> candidates() {
      LinkedHashSet<String> out = new LinkedHashSet<>(original.aliases());
      out.addAll(samples.keySet());
      out.remove(original.trigger);
      return out;
    }

    public boolean selected(String word) { return selected.contains(word); }
    public int utterances() { return utterances; }

    /**
     * Invalid speech returns false and is not counted. Once candidates reach MAX_WORDS, only
     * phrases already known or the trigger are still counted: a 101st distinct phrase returns
     * false, while a repeated one bumps its count.
     */
    public boolean record(String heard) {
      String word;
      try { word = TallyRules.phrase(heard); }
      catch (IllegalArgumentException invalid) { return false; }
      if (!samples.containsKey(word) && !original.aliases().contains(word)
          && !word.equals(original.trigger) && candidates().size() >= MAX_WORDS)
        return false;
      Sample old = samples.get(word);
      samples.put(word, new Sample(old == null ? 1 : old.count + 1));
      utterances++;
      return true;
    }

    /**
     * The trigger can never be selected because candidates() leaves it out.
     */
    public void select(String word, boolean approved) {
      if (!candidates().contains(word))
        throw new IllegalArgumentException("Only review sampled or previously approved words.");
      if (approved) selected.add(word); else selected.remove(word);
    }

    /**
     * Sampled phrases that were never ticked are dropped, and ticked ones keep the order they were
     * ticked in.
     */
    public SessionCalibration approve() {
      return new SessionCalibration(original.sessionId, original.trigger, true, selected);
    }
  }

  /**
   * Immutable; record replaces the entry instead of changing it.
   */
  public static final class Sample {
    public final int count;
    Sample(int count) { this.count = count; }
  }
}
