/*
 * begin stops any previous Run and then starts the new Run's thread. work prepares the speech
 * files, builds a recognizer on the shared model, opens the microphone and hands off to listen.
 * listen reads chunks, feeds them to the recognizer and sends each result through the final,
 * continuous or fast gate, depending on the mode. The volatile active flag ties it together: stop
 * clears it and waits for the thread, and every posted callback checks it on the main thread.
 * close also frees the model.
 */
package com.draretra.frytally;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Offline listener: installs the speech pack, loads the Vosk model once, and feeds 16 kHz mono
 * microphone audio to a recognizer on a worker thread. Every listener call is posted to the main
 * thread, and nothing from a stopped run is delivered.
 */
public final class VoiceEngine {
    /** Each screen overrides only the calls it needs. */
    public interface Listener {
        default void state(String value) {}
        default void level(int percent) {}
        default void observed(String phrase, boolean finalSpeech) {}
        default void continuousStatus(String value) {}
        default void fastStatus(String kind, String value, String diagnostic, boolean stopped) {}
        /**
         * id comes from the run's result counter, which starts at 1 in each run.
         */
        default void finalized(long id, String phrase, TallyRules.VoiceGate.Decision decision, int occurrences) {}
        default void result(String phrase, TallyRules.VoiceGate.Decision decision, int count) {}
        default void error(String title, String detail) {}
    }

    /**
     * Samples per second; the recognizer and the AudioRecord both use this rate.
     */
    private static final int RATE = 16000;

    private final Context context;
    private final File folder;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Loaded on first use by model() and kept across runs until close.
     */
    private Model model;
    /**
     * The run that owns the microphone; null while idle.
     */
    private Run current;
    /**
     * Incremented once per Run, so every run gets a distinct number, which is passed to the
     * counting gates.
     */
    private long generation;

    public VoiceEngine(Context context) {
        this(context, new File(context.getFilesDir(), "speech-pack"));
    }

    public VoiceEngine(Context context, File folder) {
        // Keeps the application context, which outlives any screen, so the engine holds no
        // activity.
        this.context = context.getApplicationContext();
        this.folder = folder;
    }

    /** Records for setup: every final result goes to result. */
    public void start(Collection<String> words, Listener listener) {
        begin(new Run(words, false, false, true, listener));
    }

    /** Counts: continuous, fast, or final results only, reported through finalized. */
    public void start(Collection<String> words, boolean fast, boolean continuous, Listener listener) {
        begin(new Run(words, fast, continuous, false, listener));
    }

    private synchronized void begin(Run run) {
        // stop waits for the old run to release the microphone before the new thread opens it.
        stop();
        current = run;
        run.thread.start();
    }

    /** Ends the run and waits for it to release the microphone. */
    public void stop() {
        Run run;
        // current is cleared under the lock, so a second stop returns at once.
        synchronized (this) { run = current; current = null; }
        if (run == null) return;
        // Clearing active ends the listen loop and turns this run's queued callbacks into no-ops.
        run.active = false;
        // A thread cannot wait for itself to finish, so a stop called on the run's own thread
        // skips the join; any other thread waits at most 2 s.
        if (Thread.currentThread() != run.thread) {
            try { run.thread.join(2000); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        }
    }

    /** Stops listening and frees the model. */
    public void close() {
        stop();
        synchronized (this) {
            if (model != null) model.close();
            model = null;
        }
    }

    private synchronized Model model() throws IOException {
        // Synchronized so that runs on different threads load the model only once.
        if (model == null) model = new Model(folder.getPath());
        return model;
    }

    private final class Run {
        final Thread thread = new Thread(this::work, "EchoTally-voice");
        final Collection<String> words;
        final boolean fast, continuous, setup;
        final Listener listener;
        final long run;
        /**
         * Written by stop on the caller's thread and read by the worker and main threads, hence
         * volatile.
         */
        volatile boolean active = true;
        /**
         * segment counts ended utterances; results numbers the delivered results.
         */
        long segment, results;
        /**
         * The last partial text sent to observed and the last continuous status, kept to skip
         * repeats.
         */
        String lastHeard = "", lastStatus = "";
        FastCountingGate.Reason lastReason;

        Run(Collection<String> words, boolean fast, boolean continuous, boolean setup, Listener listener) {
            // Copied, so later changes to the caller's collection do not reach the gates.
            this.words = new ArrayList<>(words);
            this.fast = fast; this.continuous = continuous; this.setup = setup; this.listener = listener;
            synchronized (VoiceEngine.this) { run = ++generation; }
        }

        /**
         * active is read when the call runs on the main thread, so calls queued just before stop
         * are dropped too.
         */
        void post(Runnable call) { main.post(() -> { if (active) call.run(); }); }

        void work() {
            // step names the stage reached, so an error can say where it happened.
            String step = "Preparing speech files";
            AudioRecord record = null;
            try {
                post(() -> listener.state("Loading..."));
                ModelAssets.prepare(path -> context.getAssets().open(path), folder, () -> active);
                step = "Loading speech model";
                // try-with-resources closes the recognizer when listening ends or fails; the model
                // stays open.
                try (Recognizer recognizer = new Recognizer(model(), RATE)) {
                    // Word results fill the result and partial_result arrays that timing reads.
                    recognizer.setWords(true);
                    recognizer.setPartialWords(true);
                    step = "Opening microphone";
                    // Each read takes at least RATE / 5 = 3200 samples, which is 200 ms of audio.
                    int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
                    // The buffer size is in bytes, and each 16-bit sample takes two.
                    record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
                    if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("Microphone unavailable");
                    record.startRecording();
                    step = "Listening";
                    post(() -> listener.state("Listening..."));
                    listen(record, recognizer, new short[size]);
                }
            } catch (Exception | LinkageError failure) {
                // A failure that happens after stop is not reported.
                if (active) {
                    String failed = step;
                    post(() -> listener.error(VoiceFailure.advice(failed, failure), VoiceFailure.describe(failed, failure)));
                }
            } finally {
                if (record != null) {
                    // stop throws IllegalStateException when recording never started; release
                    // still runs afterwards.
                    try { record.stop(); } catch (IllegalStateException ignored) { }
                    record.release();
                }
            }
        }

        void listen(AudioRecord record, Recognizer recognizer, short[] buffer) throws IOException, JSONException {
            VoiceLevel meter = new VoiceLevel();
            ContinuousCountingGate continuousGate = new ContinuousCountingGate(words, run);
            FastCountingGate fastGate = new FastCountingGate(words, run);
            VoskTriggerGate finalGate = new VoskTriggerGate(words);
            while (active) {
                // A negative count is an AudioRecord error code and ends the run with an error.
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) throw new IOException("Microphone read failed: " + read);
                int percent = meter.sample(buffer, read, SystemClock.elapsedRealtime());
                if (percent >= 0) post(() -> listener.level(percent));
                // true when the recognizer ended an utterance; the text then comes from getResult
                // under text and result, otherwise from getPartialResult under partial and
                // partial_result.
                boolean ended = recognizer.acceptWaveForm(buffer, read);
                JSONObject value = new JSONObject(ended ? recognizer.getResult() : recognizer.getPartialResult());
                String text = value.optString(ended ? "text" : "partial", "");
                List<FastCountingGate.Word> timing = timing(value.optJSONArray(ended ? "result" : "partial_result"));
                long now = SystemClock.elapsedRealtime();
                // Setup runs, and runs with neither fast nor continuous set, act on final text
                // only.
                if (setup || !(fast || continuous)) {
                    if (ended && !text.isEmpty()) {
                        // results is incremented before the call, so the first id in a run is 1.
                        VoskTriggerGate.Result result = finalGate.decide(++results, true, text);
                        long id = results;
                        if (setup) post(() -> listener.result(text, result.decision, result.occurrences));
                        else post(() -> listener.finalized(id, text, result.decision, result.occurrences));
                    }
                } else if (continuous) {
                    ContinuousCountingGate.Update update = continuousGate.observe(run, segment, ended, text, timing, now);
                    // Each phrase the continuous gate reports counts once, as a MATCH.
                    for (String phrase : update.occurrences) {
                        long id = ++results;
                        post(() -> listener.finalized(id, phrase, TallyRules.VoiceGate.Decision.MATCH, 1));
                    }
                    heard(update.heard, ended);
                    if (!update.status.isEmpty() && !update.status.equals(lastStatus)) {
                        lastStatus = update.status;
                        post(() -> listener.continuousStatus(update.status));
                    }
                } else {
                    FastCountingGate.Update update = fastGate.observe(run, segment, ended, text, timing, now);
                    if (!update.countText.isEmpty()) {
                        long id = ++results;
                        // Text from the fast gate goes through the final gate to get its decision
                        // and occurrence count.
                        VoskTriggerGate.Result result = finalGate.decide(id, true, update.countText);
                        post(() -> listener.finalized(id, update.countText, result.decision, result.occurrences));
                    }
                    heard(update.heard, update.finished);
                    // Fast status goes out on every paused update; otherwise it goes out only when
                    // the reason changes.
                    if (update.paused || update.reason != lastReason) {
                        lastReason = update.reason;
                        post(() -> listener.fastStatus(update.reason.name(), update.reason.description,
                                update.diagnostics(), update.paused));
                    }
                    // A pause ends listen, and work then releases the microphone; current still
                    // names this run until stop is called.
                    if (update.paused) return;
                }
                // segment advances after the chunk is handled, so the gates see the index of the
                // utterance that the chunk ends.
                if (ended) segment++;
            }
        }

        void heard(String text, boolean finalSpeech) {
            // && binds first: empty text is always skipped, and a partial is skipped when it
            // equals the last partial; final text always goes out.
            if (text.isEmpty() || text.equals(lastHeard) && !finalSpeech) return;
            // Clearing after final text lets the next utterance's first partial through even when
            // the words repeat.
            lastHeard = finalSpeech ? "" : text;
            post(() -> listener.observed(text, finalSpeech));
        }

        List<FastCountingGate.Word> timing(JSONArray words) throws JSONException {
            List<FastCountingGate.Word> timing = new ArrayList<>();
            // A missing array gives an empty list.
            for (int i = 0; words != null && i < words.length(); i++) {
                JSONObject word = words.getJSONObject(i);
                timing.add(new FastCountingGate.Word(word.getString("word"), word.getDouble("start"), word.getDouble("end")));
            }
            return timing;
        }
    }
}
