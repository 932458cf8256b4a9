/*
 * Keeps an ordered set of normalized trigger phrases, capped at MAX_WORDS, and converts it to and
 * from a line-based text form read from the preferences key "book". Draft counts recognized words
 * during sampling and lets words be selected, and approve adds the selected words to a copy of a
 * book. importLegacy adds an older single trigger, plus the trigger and aliases from a saved
 * session list.
 */
package com.draretra.frytally;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Pure trigger-set model. */
public final class TriggerBook {
    public static final int MAX_WORDS = 1000;

    private final LinkedHashSet<String> words = new LinkedHashSet<>();

    public TriggerBook() {
    }

    public TriggerBook(TriggerBook source) {
        words.addAll(source.words);
    }

    public Set<String> words() {
        return Collections.unmodifiableSet(words);
    }

    public boolean contains(String raw) {
        return words.contains(TallyRules.normalize(raw));
    }

    public void add(String raw) {
        String normalized = TallyRules.phrase(raw);
        // At the cap, re-adding a stored word still succeeds because the set does not grow; only a
        // new word is refused.
        if (!words.contains(normalized) && words.size() >= MAX_WORDS)
            throw new IllegalArgumentException("Delete an unused trigger before adding another.");
        words.add(normalized);
    }

    public void delete(String raw) {
        words.remove(TallyRules.normalize(raw));
    }

    public String encode() {
        StringBuilder output = new StringBuilder("triggers-v1\n");
        for (String word : words)
            output.append(word).append('\n');
        return output.toString();
    }

    public static TriggerBook decode(String value) {
        if (value == null || value.length() > 50_020 || !value.startsWith("triggers-v1\n"))
            throw new IllegalArgumentException("Invalid saved trigger list.");
        TriggerBook book = new TriggerBook();
        String[] lines = value.split("\n", -1);
        // The -1 split limit keeps an empty last element when the text ends with a newline, as
        // encode always produces; a last element holding anything but spaces, tabs or carriage
        // returns is rejected. Example: "triggers-v1\nfries\n" gives the header, fries and an
        // empty tail, so only fries is added.
        if (!lines[lines.length - 1].matches("[ \\t\\r]*"))
            throw new IllegalArgumentException("Invalid saved trigger list.");
        for (int i = 1; i < lines.length - 1; i++)
            book.add(lines[i]);   // Re-normalize and re-validate after untrusted storage.
        return book;
    }

    public static TriggerBook savedBook(Map<String, ?> preferences) {
        // A missing key gives null, while a present value that is not a String throws.
        if (!preferences.containsKey("book"))
            return null;
        Object value = preferences.get("book");
        if (!(value instanceof String))
            throw new IllegalArgumentException("Invalid saved trigger list.");
        return decode((String) value);
    }

    /** Imports an older active trigger and its saved session trigger list. */
    public void importLegacy(long sessionId, String activeTrigger, String pending) {
        // The active trigger is added before pending is checked, so an exception below leaves it
        // in the book.
        add(activeTrigger);
        if (pending == null || pending.isEmpty()) return;
        String[] lines = pending.split("\n", -1);
        if (lines.length < 4 || !lines[1].equals(Long.toString(sessionId)))
            throw new IllegalArgumentException("Invalid old session trigger list.");
        SessionCalibration calibration = SessionCalibration.decode(sessionId, lines[2], pending);
        if (!calibration.approved)
            throw new IllegalArgumentException("Old triggers could not be imported.");
        add(calibration.trigger);
        for (String alias : calibration.aliases()) add(alias);
    }

    /** Mutable in-memory sampling state; approve() merges the selection into a copy. */
    public static final class Draft {
        private static final int MAX_SAMPLED_WORDS = 100;

        /**
         * samples maps each normalized word to how often it was heard, and total is the sum of
         * those counts; select and forget keep selected within the keys of samples.
         */
        private final LinkedHashMap<String, Integer> samples = new LinkedHashMap<>();
        private final Set<String> selected = new LinkedHashSet<>();
        private int total;

        public Map<String, Integer> samples() {
            return Collections.unmodifiableMap(samples);
        }

        public int total() {
            return total;
        }

        public boolean selected(String word) {
            return selected.contains(word);
        }

        /** Returns false without changing state if the distinct-word cap is full. */
        public boolean record(String raw) {
            final String word;
            try {
                word = TallyRules.phrase(raw);
            } catch (IllegalArgumentException invalid) {
                return false;
            }
            // As with the book cap, a word already sampled is still counted once 100 distinct
            // words are held.
            if (!samples.containsKey(word) && samples.size() >= MAX_SAMPLED_WORDS)
                return false;
            samples.put(word, samples.getOrDefault(word, 0) + 1);
            total++;
            return true;
        }

        public void select(String word, boolean chosen) {
            if (!samples.containsKey(word))
                throw new IllegalArgumentException("Sample this word first.");
            if (chosen) selected.add(word);
            else selected.remove(word);
        }

        /**
         * Removing from both maps keeps selected a subset of samples; the total drops by the
         * word's samples, so it stays their sum.
         */
        public void forget(String word) {
            selected.remove(word);
            Integer count = samples.remove(word);
            if (count != null) total -= count;
        }

        /** Returns a copy of the saved triggers with the selected words added. */
        public TriggerBook approve(TriggerBook savedTriggers) {
            // Adding to a copy leaves savedTriggers unchanged even if add throws at MAX_WORDS
            // partway through.
            TriggerBook merged = new TriggerBook(savedTriggers);
            for (String word : selected)
                merged.add(word);
            return merged;
        }
    }
}
