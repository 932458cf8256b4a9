/*
 * Fixed synthetic data for reviewer demo mode: ten sample words with titles and starting totals
 * derived from a zero-based index, plus a CSV header line and filename pattern that mark demo
 * exports and let them be recognized later. Valid indices run from 0 to size() - 1.
 */
package com.draretra.frytally;

/** Synthetic reviewer demo data and the labels used for its exports. */
public final class ReviewerDemoSamples {
    public static final String EXPORT_LABEL = "DEMO SAMPLE DATA";
    private static final String[] WORDS = {
            "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten"
    };

    private ReviewerDemoSamples() {}

    public static int size() {
        return WORDS.length;
    }

    public static String word(int index) {
        return WORDS[index];
    }

    public static String title(int index) {
        // Index 0 gives "Demo 1 - say one".
        return "Demo " + (index + 1) + " - say " + word(index);
    }

    public static String csv(String contents) {
        return EXPORT_LABEL + ",temporary synthetic sample - not operational records\r\n"
                + contents;
    }

    /**
     * Matches exactly the header line csv() prepends, including its CRLF ending.
     */
    public static boolean isSampleCsv(String contents) {
        return contents != null
                && contents.startsWith(EXPORT_LABEL
                + ",temporary synthetic sample - not operational records\r\n");
    }

    public static String filename(long sessionId) {
        return "EchoTally-DEMO-SAMPLE-session-" + sessionId + ".csv";
    }

    /**
     * Accepts only positive session ids of up to 19 digits without leading zeros; filename(42)
     * passes, while filename(0) produces a name this rejects.
     */
    public static boolean isFilename(String candidate) {
        return candidate != null && candidate.matches(
                "EchoTally-DEMO-SAMPLE-session-[1-9][0-9]{0,18}\\.csv");
    }

    /** Synthetic starting total for the sample at the given index. */
    public static int initialTotal(int index) {
        // Totals start one above the index, so index 0 starts at 1.
        return index + 1;
    }
}
