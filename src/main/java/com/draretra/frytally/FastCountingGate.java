/*
 * Turns streaming speech-recognition callbacks into counted phrase text by committing whole
 * phrases from the start of a segment once their word timings hold steady. Committed words, and
 * the phrase boundaries between them, must reappear unchanged in later hypotheses and the final
 * result, which then counts whatever follows them. Uncertain streaming hypotheses hold, which
 * restarts stability clocks, while contradictions fail, which stops the gate so later callbacks
 * return empty updates. partition and uniqueLength split words into phrases of up to four words,
 * and finish clears per-segment state after an accepted final result.
 */
package com.draretra.frytally;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Adds an occurrence only once a recognition hypothesis has proved stable. */
public final class FastCountingGate {
    public static final int MAX_WORDS = 256;
    /**
     * Each word of a phrase must have matched the previous hypothesis this long before the phrase
     * commits.
     */
    public static final long STABLE_MS = 160;
    private final Set<String> phrases = new HashSet<>();
    private final Set<String> prefixes = new HashSet<>();
    private final long generation;
    private long segment = -1;
    private long lastFinished = -1;
    /**
     * Set by fail; from then on observe ignores every callback.
     */
    private boolean stopped;
    /**
     * previous is the last accepted timed hypothesis; stableSince holds, per index, when that word
     * started matching.
     */
    private List<Word> previous = new ArrayList<>();
    private long[] stableSince = new long[0];
    /**
     * Words counted so far in this segment, required to be a prefix of later hypotheses.
     */
    private List<String> committed = new ArrayList<>();
    /**
     * End index of each committed phrase in order, e.g. committing a one-word then a two-word
     * phrase gives 1 and 3.
     */
    private final List<Integer> boundaries = new ArrayList<>();

    public static final class Word {
        public final String text;
        public final double start;
        public final double end;

        public Word(String text, double start, double end) {
            // Normalizing here lets text be compared directly with normalized hypothesis words.
            this.text = TallyRules.normalize(text);
            this.start = start;
            this.end = end;
        }

        boolean valid() {
            // Text must be lowercase letters with at most one inner apostrophe group; the span
            // must be finite, non-negative and of positive length.
            return text.matches("[a-z]+(?:'[a-z]+)?")
                    && Double.isFinite(start)
                    && Double.isFinite(end)
                    && start >= 0
                    && end > start;
        }

        /**
         * E.g. 1.00–1.30 and 1.05–1.32 overlap 0.25 of the shorter 0.27 (93%) with shifts of 0.05
         * and 0.02, so they match.
         */
        boolean same(Word other) {
            if (!text.equals(other.text)) return false;
            double overlap = Math.min(end, other.end) - Math.max(start, other.start);
            return overlap > 0
                    && overlap / Math.min(end - start, other.end - other.start) >= 0.6
                    && Math.abs(start - other.start) <= 0.12
                    && Math.abs(end - other.end) <= 0.12;
        }
    }

    public enum Reason {
        NONE("Listening"),
        WAIT_WORDS("Provisional words changed; waiting for final speech"),
        WAIT_TIMING("New word timing is unavailable or changing; waiting for stable speech"),
        WAIT_SEQUENCE("Provisional speech includes unsaved words; waiting for final speech"),
        WAIT_PHRASES("Provisional trigger boundaries are uncertain; waiting for final speech"),
        FINAL_WORDS_CHANGED("Final words differ from words already counted"),
        FINAL_PHRASES_CHANGED("Final trigger boundaries differ from phrases already counted"),
        FINAL_UNSAVED_WORDS("Final speech contains unsaved words after earlier counts"),
        SEGMENT_LIMIT("Speech exceeded the safe segment length"),
        SEGMENT_CHANGED("A speech segment ended without its final result");

        public final String description;

        Reason(String description) {
            this.description = description;
        }
    }

    public static final class Update {
        public final String countText;
        public final String heard;
        /**
         * paused is set only by fail; finished only when a final result was accepted.
         */
        public final boolean paused;
        public final boolean finished;
        public final Reason reason;
        public final long segment;
        public final int committedWords;
        public final int hypothesisWords;

        private Update(String countText, String heard, boolean paused,
                       boolean finished, Reason reason, long segment,
                       int committedWords, int hypothesisWords) {
            this.countText = countText;
            this.heard = heard;
            this.paused = paused;
            this.finished = finished;
            this.reason = reason;
            this.segment = segment;
            this.committedWords = committedWords;
            this.hypothesisWords = hypothesisWords;
        }

        public String diagnostics() {
            return "reason=" + reason.name()
                    + "; segment=" + segment
                    + "; committed_words=" + committedWords
                    + "; hypothesis_words=" + hypothesisWords;
        }
    }

    public FastCountingGate(Collection<String> authoritativePhrases, long generation) {
        this.generation = generation;
        for (String item : authoritativePhrases) {
            String phrase = TallyRules.phrase(item);
            phrases.add(phrase);
            String[] words = phrase.split(" ");
            for (int i = 1; i < words.length; i++)
                prefixes.add(join(words, 0, i));
        }
    }

    public Update observe(long callbackGeneration, long callbackSegment,
                          boolean finalResult, String heard,
                          List<Word> callbackWords, long now) {
        // A stopped gate, another generation or a finished segment yields an empty update.
        if (stopped || callbackGeneration != generation || callbackSegment <= lastFinished) return none();
        if (segment < 0) segment = callbackSegment;
        else if (callbackSegment < segment) return none();
        else if (callbackSegment > segment) {
            if (!committed.isEmpty())
                return fail(Reason.SEGMENT_CHANGED, heard, 0);
            segment = callbackSegment;
            invalidateStability();
            boundaries.clear();
        }

        String normalized = TallyRules.normalize(heard);
        if (normalized.length() > 16384)
            return fail(Reason.SEGMENT_LIMIT, "", 0);
        String[] words = normalized.isEmpty() ? new String[0] : normalized.split(" ");
        // Too many words fails rather than holds.
        if (words.length > MAX_WORDS) return fail(Reason.SEGMENT_LIMIT, "", words.length);

        int committedWords = committed.size();
        // Committed words must remain the exact prefix of the hypothesis.
        boolean compatible = words.length >= committedWords;
        for (int i = 0; compatible && i < committedWords; i++)
            compatible = committed.get(i).equals(words[i]);
        if (!compatible) {
            return finalResult
                    ? fail(Reason.FINAL_WORDS_CHANGED, heard, words.length)
                    : hold(Reason.WAIT_WORDS, words.length);
        }

        if (finalResult) {
            // The final result must split fully into phrases, with no unfinished tail allowed.
            int[] finalCuts = partition(words, false);
            if (finalCuts[0] < 0) {
                // Unsplittable final text fails if anything was counted; otherwise it closes the
                // segment counting nothing.
                if (committedWords > 0)
                    return fail(Reason.FINAL_UNSAVED_WORDS, heard, words.length);
                finish(callbackSegment);
                return update("", heard, false, true, Reason.NONE,
                        0, words.length);
            }
            int finalCut = 0;
            int prefixBoundary = 0;
            // Walks final phrase ends through the committed region; each must equal the next
            // recorded boundary, e.g. boundaries 1 and 3 need final cuts ending at 1 then 3.
            while (finalCut < committedWords) {
                finalCut += finalCuts[finalCut];
                boolean matchesPrefix = prefixBoundary < boundaries.size()
                        && finalCut == boundaries.get(prefixBoundary++);
                if (!matchesPrefix) {
                    return fail(Reason.FINAL_PHRASES_CHANGED, heard,
                            words.length);
                }
            }
            // The uncommitted remainder, already proven to be whole phrases, is counted now.
            String countText = join(words, committedWords, words.length);
            finish(callbackSegment);
            return update(countText, heard, false, true, Reason.NONE,
                    committedWords, words.length);
        }
        if (words.length == 0)
            return hold(Reason.WAIT_WORDS, 0);
        if (callbackWords.size() != words.length)
            return hold(Reason.WAIT_TIMING, words.length);
        for (int i = 0; i < callbackWords.size(); i++) {
            Word word = callbackWords.get(i);
            if (!word.valid() || !word.text.equals(words[i])
                    || (i > 0 && word.start < callbackWords.get(i - 1).end - .02))
                return hold(Reason.WAIT_TIMING, words.length);
        }
        int[] cuts = partition(words, true);
        // Negative means the words cannot split into phrases plus an optional unfinished tail.
        if (cuts[0] < 0)
            return hold(Reason.WAIT_SEQUENCE, words.length);
        // match[i] is the unambiguous phrase length starting at i; the walk must reach the end, so
        // an ambiguous split or any unfinished tail holds.
        int[] match = new int[words.length + 1];
        int index = 0;
        while (index < words.length) {
            int cut = uniqueLength(words, cuts, index);
            if (cut == 0)
                return hold(Reason.WAIT_PHRASES, words.length);
            match[index] = cut;
            index += cut;
        }
        int previousCut = 0;
        // Earlier commitments must fall on the same phrase boundaries in this split.
        for (int boundary : boundaries) {
            if (match[previousCut] != boundary - previousCut)
                return hold(Reason.WAIT_PHRASES, words.length);
            previousCut = boundary;
        }

        long[] newStability = new long[words.length];
        // A word keeps its stability start only if the same index matched in the previous
        // hypothesis; otherwise its clock starts now.
        for (int i = 0; i < newStability.length; i++)
            newStability[i] = i < previous.size() && previous.get(i).same(callbackWords.get(i))
                    ? stableSince[i] : now;
        previous = new ArrayList<>(callbackWords);
        stableSince = newStability;

        // Commits phrase after phrase while all its words are stable; end < words.length keeps the
        // last phrase back until speech continues past it or the final result arrives.
        int commitUntil = committed.size();
        while (true) {
            int next = match[commitUntil];
            int end = commitUntil + next;
            boolean stable = end < words.length;
            for (int i = commitUntil; i < end && stable; i++)
                stable = now - stableSince[i] >= STABLE_MS;
            if (!stable) break;
            boundaries.add(end);
            commitUntil = end;
        }
        // Nothing newly stable leaves committed untouched.
        if (commitUntil == committed.size()) return none();
        String countText = join(words, committed.size(), commitUntil);
        committed = new ArrayList<>(Arrays.asList(words).subList(0, commitUntil));
        return update(countText, heard, false, false,
                Reason.NONE, commitUntil, words.length);
    }

    /**
     * Counts phrase lengths at index whose remainder still splits, plus one reading for an
     * unfinished tail; only a single reading returns its length, e.g. with phrases "go", "on" and
     * "go on", words "go on go" give two readings at 0 and return 0.
     */
    private int uniqueLength(String[] words, int[] cuts, int index) {
        int complete = 0; int length = 0;
        for (int len = 1; len <= 4 && index + len <= words.length; len++) {
            if (phrases.contains(join(words, index, index + len)) && cuts[index + len] >= 0) {
                complete++; length = len;
            }
        }
        boolean likelyHasMoreSpeech = words.length - index < 4
                && prefixes.contains(join(words, index, words.length));
        return (likelyHasMoreSpeech ? complete + 1 : complete) == 1 ? length : 0;
    }

    /**
     * Fills cuts from the end: cuts[i] is the longest phrase length at i after which the rest
     * splits, 0 at the end and for an allowed streaming tail, -1 when no split exists.
     */
    private int[] partition(String[] words, boolean streaming) {
        int[] cuts = new int[words.length + 1];
        Arrays.fill(cuts, -1);
        cuts[words.length] = 0;
        for (int index = words.length - 1; index >= 0; index--) {
            if (streaming && words.length - index < 4
                    && prefixes.contains(join(words, index, words.length)))
                cuts[index] = 0;
            for (int length = Math.min(4, words.length - index);
                    length >= 1; length--) {
                int next = index + length;
                if (cuts[next] >= 0
                        && phrases.contains(join(words, index, next))) {
                    cuts[index] = length; break;
                }
            }
        }
        return cuts;
    }
    /**
     * Forgetting the previous hypothesis makes every word's clock restart at the next timed
     * callback.
     */
    private void invalidateStability() { previous.clear(); stableSince = new long[0]; }
    private void finish(long finishedSegment) { lastFinished = finishedSegment; committed.clear(); invalidateStability(); boundaries.clear(); }
    private Update update(String text, String heard, boolean paused, boolean finished, Reason reason, int committedWords, int wordCount) {
        return new Update(text, heard, paused, finished, reason, segment, committedWords, wordCount);
    }
    /**
     * stopped makes the gate inert; paused tells the caller counting halted.
     */
    private Update fail(Reason reason, String heard, int words) { stopped = true; invalidateStability(); return update("", heard, true, false, reason, committed.size(), words); }
    /**
     * Keeps commitments but restarts stability and reports no text.
     */
    private Update hold(Reason reason, int words) { invalidateStability(); return update("", "", false, false, reason, committed.size(), words); }
    private Update none() { return update("", "", false, false, Reason.NONE, committed.size(), 0); }
    private static String join(String[] words, int from, int to) { return String.join(" ", Arrays.copyOfRange(words, from, to)); }
}
