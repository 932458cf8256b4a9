package org.vosk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Vosk's Recognizer: Vosk is served for x86 only and no speech model can be had
 * here, so this reads words spelled in 16 kHz PCM. Each block of 800 samples (50 ms) whose value
 * is 1 to 127 is one ASCII character of that code; a zero block parts two words; 8,000 zero
 * samples (0.5 s) after speech end the utterance. Results are JSON in Vosk's shapes.
 */
public class Recognizer implements AutoCloseable {
    private static final int BLOCK = 800;
    private static final int END_BLOCKS = 10;
    private static final double SECONDS_PER_BLOCK = 0.05;

    private static final class Word {
        final String text;
        final double start;
        final double end;

        Word(String text, double start, double end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    private final short[] block = new short[BLOCK];
    private int filled;
    private long blocks;
    private int silentBlocks;
    private final StringBuilder spelling = new StringBuilder();
    private double wordStart;
    private final List<Word> words = new ArrayList<>();
    private List<Word> finished = new ArrayList<>();
    private boolean timings;
    private boolean partialTimings;

    public Recognizer(Model model, float sampleRate) throws IOException {
        // Any rate other than 16000 throws here, while Vosk accepts any sample rate.
        if (model == null || sampleRate != 16000f) throw new IOException("Failed to create a recognizer");
    }

    public void setWords(boolean words) {
        timings = words;
    }

    public void setPartialWords(boolean words) {
        partialTimings = words;
    }

    /** Returns true when an utterance has ended; its text is then in getResult. */
    public boolean acceptWaveForm(short[] data, int length) {
        boolean ended = false;
        for (int i = 0; i < length; i++) {
            block[filled++] = data[i];
            if (filled == BLOCK) {
                filled = 0;
                ended |= readBlock();
            }
        }
        return ended;
    }

    private boolean readBlock() {
        int value = block[BLOCK / 2];
        double time = blocks++ * SECONDS_PER_BLOCK;
        if (value >= 1 && value <= 127) {
            if (spelling.length() == 0) wordStart = time;
            spelling.append((char) value);
            silentBlocks = 0;
            return false;
        }
        if (spelling.length() > 0) endWord(time);
        if (++silentBlocks < END_BLOCKS || words.isEmpty()) return false;
        finished = new ArrayList<>(words);
        words.clear();
        return true;
    }

    private void endWord(double end) {
        String word = spelling.toString().toLowerCase(Locale.ROOT);
        spelling.setLength(0);
        words.add(new Word(word, wordStart, end));
    }

    public String getResult() {
        String result = json(finished, "text", "result", timings);
        finished = new ArrayList<>();
        return result;
    }

    public String getPartialResult() {
        return json(words, "partial", "partial_result", partialTimings);
    }

    private static String json(List<Word> words, String textName, String wordsName, boolean timed) {
        try {
            JSONObject result = new JSONObject();
            JSONArray timing = new JSONArray();
            StringBuilder text = new StringBuilder();
            for (Word word : words) {
                if (text.length() > 0) text.append(' ');
                text.append(word.text);
                // Confidence is always 1.0 here, unlike Vosk's per-word scores.
                timing.put(new JSONObject().put("conf", 1.0).put("start", word.start)
                        .put("end", word.end).put("word", word.text));
            }
            if (timed && !words.isEmpty()) result.put(wordsName, timing);
            return result.put(textName, text.toString()).toString();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Empty here, while Vosk's close frees the native recognizer.
     */
    @Override
    public void close() {
    }
}
