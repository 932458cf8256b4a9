/*
 * Counts how many trigger phrases make up a final speech result, ignoring partial results and
 * result ids already seen. Triggers are normalized once in the constructor; decide normalizes the
 * spoken text and covers it from the end with phrases of one to four words.
 */
package com.draretra.frytally;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Bounded 1-4 word phrase matcher implementing the pure final-result gate. */
public final class VoskTriggerGate {
    public static final class Result {
        public final TallyRules.VoiceGate.Decision decision;
        public final int occurrences;
        private Result(TallyRules.VoiceGate.Decision decision, int occurrences) {
            this.decision = decision;
            this.occurrences = occurrences;
        }
    }

    private final Set<String> wanted = new HashSet<>();
    private long lastId = -1;

    public VoskTriggerGate(Collection<String> triggers) {
        for (String trigger : triggers)
            wanted.add(TallyRules.phrase(trigger));
    }

    public Result decide(long resultId, boolean finalResult, String spoken) {
        if (!finalResult)
            return new Result(TallyRules.VoiceGate.Decision.PARTIAL, 0);
        // Ids must strictly increase; lastId is updated before the empty check, so an empty result
        // still uses up its id.
        if (resultId <= lastId)
            return new Result(TallyRules.VoiceGate.Decision.DUPLICATE, 0);
        lastId = resultId;
        String normalized = TallyRules.normalize(spoken);
        if (normalized.isEmpty())
            return new Result(TallyRules.VoiceGate.Decision.UNKNOWN_WORD, 0);

        String[] words = normalized.split(" ");
        // bestFrom[i] counts the triggers that cover words i to the end exactly, or holds -1 if
        // they cannot, so a single unknown word makes the whole result UNKNOWN_WORD. Example with
        // triggers fries and large fries: "large fries fries" gives bestFrom 2, 2, 1, 0 and two
        // occurrences, while "fries please" leaves bestFrom[0] at -1.
        int[] bestFrom = new int[words.length + 1];
        Arrays.fill(bestFrom, -1);
        bestFrom[words.length] = 0;
        for (int from = words.length - 1; from >= 0; from--) {
            for (int length = Math.min(4, words.length - from); length >= 1; length--) {
                int end = from + length;
                if (bestFrom[end] < 0) continue;
                String phrase = String.join(" ", Arrays.copyOfRange(words, from, end));
                if (wanted.contains(phrase)) {
                    bestFrom[from] = bestFrom[end] + 1;
                    // Longest phrase first, so a multi-word trigger counts once.
                    break;
                }
            }
        }
        int occurrences = Math.max(0, bestFrom[0]);
        return new Result(occurrences > 0 ? TallyRules.VoiceGate.Decision.MATCH
            : TallyRules.VoiceGate.Decision.UNKNOWN_WORD, occurrences);
    }
}
