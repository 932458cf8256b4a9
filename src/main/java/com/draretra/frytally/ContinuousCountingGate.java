/*
 * Turns streaming speech-recognition callbacks into counted phrase occurrences. Each occurrence is
 * tied to its audio time span, so the same speech seen in repeated hypotheses is counted once.
 * observe is the single entry point: it drops stale callbacks, checks per-word timing and greedily
 * matches phrases of up to four words. Each match is then counted, kept as pending until it has
 * stayed put long enough, or skipped because its span is already claimed or retired. Claims
 * persist across segments, while pending candidates and per-phrase ordinals reset per segment, and
 * a final result closes its segment.
 */
package com.draretra.frytally;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Counts every currently exposed replay of a timed display phrase in continuous speech. */
public final class ContinuousCountingGate {
    /**
     * Claims ending more than this many seconds before the newest matched span end are retired.
     */
    public static final double HISTORY_SECONDS = 60;
    public static final int MAX_CLAIMS = 512;
    public static final int MAX_WORDS = 256;
    /**
     * A pending candidate passes on its first-seen time only if it was last seen at most this many
     * milliseconds earlier.
     */
    public static final long PENDING_MS = 2000;
    /**
     * A streaming match counts once a compatible candidate has persisted this long, e.g. first
     * seen at 1000 and again at 1250 gives 250 ≥ 240, so it counts.
     */
    public static final long STABLE_MS = 240;
    private final Set<String> phrases = new HashSet<>();
    /**
     * Proper word prefixes of phrases, e.g. "good morning team" adds "good" and "good morning"; a
     * trailing fragment matching one may still grow.
     */
    private final Set<String> prefixes = new HashSet<>();
    /**
     * Counted spans in insertion order, oldest first, which retire relies on.
     */
    private final List<Span> claims = new ArrayList<>();
    /**
     * Per phrase, how many of its occurrences in the current segment's hypothesis are already
     * decided (counted or skipped), so the same nth occurrence is not counted twice.
     */
    private final Map<String, Integer> committedOrdinals = new HashMap<>();
    private List<Span> pending = new ArrayList<>();
    /**
     * segment is the tracked segment, lastFinished the last one closed by a final result, lastNow
     * the latest accepted callback time.
     */
    private long segment = -1, lastFinished = -1, lastNow = -1;
    /**
     * retiredThrough is the latest time before which speech is never counted again; newestEnd is
     * the largest matched span end seen.
     */
    private double retiredThrough = -1, newestEnd = -1;
    private final long generation;

    public ContinuousCountingGate(Collection<String> authoritativePhrases, long generation) {
        this.generation = generation;
        for (String item : authoritativePhrases) {
            String phrase = TallyRules.phrase(item); phrases.add(phrase);
            String[] words = phrase.split(" ");
            for (int i = 1; i < words.length; i++) prefixes.add(join(words, 0, i));
        }
    }

    public Update observe(long callbackGeneration, long callbackSegment, boolean finalResult, String raw, List<FastCountingGate.Word> timing, long now) {
        // Ignores callbacks from another generation, from a finished or older segment, and with a
        // clock earlier than the last accepted call.
        if (callbackGeneration != generation || callbackSegment <= lastFinished || callbackSegment < segment || now < lastNow) return empty();
        // A new segment restarts ordinal counting and drops pending candidates but keeps claims,
        // so overlapping speech still registers as claimed.
        lastNow = now; if (callbackSegment != segment) { segment = callbackSegment; pending.clear(); committedOrdinals.clear(); }
        String heard = TallyRules.normalize(raw);
        // Oversized text counts nothing but, if final, still closes the segment.
        if (heard.length() > 16384) { if (finalResult) finish(callbackSegment); return new Update(new ArrayList<>(), "", finalResult, "Speech window too long; new occurrences skipped"); }
        String[] words = heard.isEmpty() ? new String[0] : heard.split(" ");
        // Spans cannot be placed without one valid timing per word, so nothing is counted.
        if (timing.size() != words.length || !valid(words, timing)) {
            if (finalResult) finish(callbackSegment);
            return new Update(new ArrayList<>(), raw, finalResult, "Waiting for word timing; untimed occurrences are not counted");
        }
        List<String> counted = new ArrayList<>(); List<Span> nextPending = new ArrayList<>();
        // Beyond MAX_WORDS words, speech up to the end of the word just before the last MAX_WORDS
        // is treated as retired, e.g. 300 words use the end of the 44th word.
        int history = Math.max(0, words.length - MAX_WORDS);
        if (history > 0) retiredThrough = Math.max(retiredThrough, timing.get(history - 1).end);
        Map<String, Integer> candidateOrdinals = new HashMap<>(); int i = 0;
        while (i < words.length) {
            // In a streaming result, a tail of fewer than four words that is a phrase prefix stops
            // matching, so it is not counted as a shorter phrase before it finishes.
            if (!finalResult && words.length - i < 4 && prefixes.contains(join(words, i, words.length))) break;
            int matched = 0; String phrase = "";
            for (int length = Math.min(4, words.length - i); length > 0; length--) {
                phrase = join(words, i, i + length); if (phrases.contains(phrase)) { matched = length; break; }
            }
            if (matched == 0) { i++; continue; }
            // ordinal numbers this occurrence among same-phrase matches in this hypothesis; it is
            // new only if above the committed ordinal.
            int ordinal = candidateOrdinals.getOrDefault(phrase, 0) + 1; candidateOrdinals.put(phrase, ordinal);
            Span span = new Span(phrase, timing.get(i).start, timing.get(i + matched - 1).end, now, now);
            newestEnd = Math.max(newestEnd, span.end); retire();
            if (ordinal > committedOrdinals.getOrDefault(phrase, 0)) {
                // Speech already retired, or overlapping an earlier claim by more than 25 ms, is
                // marked decided without counting.
                if (span.start < retiredThrough || claimed(span)) { committedOrdinals.put(phrase, ordinal); }
                else {
                    long first = now;
                    // Inheriting the first-seen time from a recent compatible candidate lets
                    // stability accrue across callbacks whose timing shifts slightly.
                    for (Span old : pending) if (now - old.lastSeen <= PENDING_MS && span.compatible(old)) { first = old.since; break; }
                    Span candidate = new Span(phrase, span.start, span.end, first, now);
                    if (finalResult || now - first >= STABLE_MS) {
                        claims.add(candidate); committedOrdinals.put(phrase, ordinal); counted.add(phrase); retire();
                    } else nextPending.add(candidate);
                }
            }
            i += matched;
        }
        // Only candidates seen in this callback survive to the next.
        pending = nextPending;
        if (finalResult) finish(callbackSegment);
        return new Update(counted, raw, finalResult, "Listening; saved words in conversation also count");
    }

    private boolean valid(String[] words, List<FastCountingGate.Word> timing) {
        for (int i = 0; i < words.length; i++) {
            FastCountingGate.Word word = timing.get(i);
            // Rejects non-finite, negative or empty spans, text differing from the normalized
            // word, and a word starting more than 20 ms before the previous one ends.
            if (!Double.isFinite(word.start) || !Double.isFinite(word.end) || word.start < 0 || word.end <= word.start || !word.text.equals(words[i])
                    || (i > 0 && word.start < timing.get(i - 1).end - .02)) return false;
        }
        return true;
    }

    private boolean claimed(Span span) { for (Span claim : claims) if (span.overlaps(claim)) return true; return false; }

    private void retire() {
        // E.g. with newestEnd 100 a claim ending at 39.9 is dropped; raising retiredThrough keeps
        // its speech from being counted again.
        while (!claims.isEmpty() && (claims.size() > MAX_CLAIMS || claims.get(0).end < newestEnd - HISTORY_SECONDS)) {
            Span first = claims.remove(0); retiredThrough = Math.max(retiredThrough, first.end);
        }
    }

    /**
     * Marks the segment closed so further callbacks for it are rejected.
     */
    private void finish(long finishedSegment) { lastFinished = finishedSegment; pending.clear(); }
    private Update empty() { return new Update(new ArrayList<>(), "", false, ""); }
    public int retainedClaims() { return claims.size(); }
    public int retainedPending() { return pending.size(); }
    private static String join(String[] w, int from, int to) { return String.join(" ", Arrays.copyOfRange(w, from, to)); }

    public static final class Update {
        public final List<String> occurrences; public final String heard; public final boolean finished; public final String status;
        Update(List<String> occurrences, String heard, boolean finished, String status) {
            this.occurrences = Collections.unmodifiableList(occurrences); this.heard = heard; this.finished = finished; this.status = status;
        }
    }

    private static final class Span {
        final String phrase; final double start, end; final long since, lastSeen;
        Span(String phrase, double start, double end, long since, long lastSeen) {
            this.phrase = phrase; this.start = start; this.end = end; this.since = since; this.lastSeen = lastSeen;
        }
        /**
         * Shared time must exceed 25 ms, e.g. 1.00–1.50 and 1.48–2.00 share 20 ms and do not
         * overlap.
         */
        boolean overlaps(Span other) { return Math.min(end, other.end) - Math.max(start, other.start) > .025; }
        /**
         * Same phrase, overlapping, and both ends moved by at most 180 ms.
         */
        boolean compatible(Span other) { return phrase.equals(other.phrase) && overlaps(other) && Math.abs(start - other.start) <= .18 && Math.abs(end - other.end) <= .18; }
    }
}
