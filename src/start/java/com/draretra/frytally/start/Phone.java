/*
 * Sets up the phone under Robolectric so that a test or the start command can drive the app as a
 * user would. prepare writes the Android ID, grants permissions, empties the speech queue and
 * routes every AudioRecord read to hear. queue turns words into blocks of constant samples, hear
 * hands them out in order, and say waits until they are used up. settle advances the main looper
 * together with real time. The view helpers search the activity and the latest showing dialog for
 * text to read, tap or draw. Shared static state is guarded by the Phone class lock.
 */
package com.draretra.frytally.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.draretra.frytally.host.ActivationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The phone the app runs on under Robolectric, for the start command and the tests: an Android
 * ID, microphone permission, a validated network, the activation stand-in, and a microphone fed
 * with words spelled in PCM as the Vosk stand-in reads them.
 */
public final class Phone {
    /**
     * prepare writes this into Settings.Secure, where the app reads its Android ID.
     */
    public static final String ANDROID_ID = "5e3c0a9d7b214f68";
    /**
     * Sample blocks still to be heard, head first; spoken counts how many samples of the head
     * block have been handed out.
     */
    private static final List<short[]> SPEECH = new ArrayList<>();
    private static int spoken;
    /** Each prepared phone is a new epoch; microphones opened in an older one report a dead source. */
    private static int epoch;
    /**
     * Weak keys let dropped records be collected; the map is synchronized because reads come from
     * worker threads.
     */
    private static final java.util.Map<AudioRecord, Integer> OPENED = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private Phone() {}

    public static void prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Install-time permissions, and the microphone as the user allows it.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.RECORD_AUDIO);
        // Done under the class lock that queue, hear and quiet share, so a read in progress never
        // sees a half-reset queue.
        synchronized (Phone.class) { SPEECH.clear(); spoken = 0; epoch++; }
        ShadowAudioRecord.setSourceProvider(record -> {
            // The epoch is fixed the first time the provider meets a record.
            int opened = OPENED.computeIfAbsent(record, ignored -> epoch);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    // A record from an older prepare gets a negative count, which VoiceEngine's
                    // listen loop turns into an IOException, rather than reading the new speech.
                    return opened == epoch ? hear(data, offset, size) : AudioRecord.ERROR_DEAD_OBJECT;
                }
            };
        });
        ActivationService.start();
    }

    /** Prepares the phone, launches the activity as the launcher does, and lets it settle. */
    public static <T extends Activity> T start(Class<T> type, boolean online) throws Exception {
        prepare();
        // setup drives create, start, resume and visible, as a launch does.
        T activity = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Runs after setup, so the network callbacks the activity registered are there to receive
        // it.
        if (online) online();
        settle(6000);
        return activity;
    }

    /** Speaks into the microphone, waits until it is heard, then lets the app take it in. */
    public static void say(String words) {
        queue(words);
        // Waits up to 200 × 50 ms, about 10 s, for the queue to drain, then 1.5 s more for the
        // recognizer and the main thread.
        for (int i = 0; i < 200 && !quiet(); i++) settle(50);
        settle(1500);
    }

    /** Queues speech: each letter is 50 ms of its ASCII code, words part by 50 ms, 0.6 s of silence ends it. */
    private static synchronized void queue(String words) {
        // Example: "ab c" queues a, b, one silence block, c, then 12 silence blocks. A blank
        // string still queues the closing 12-block silence.
        String[] parts = words.trim().split("\\s+");
        for (int w = 0; w < parts.length; w++) {
            for (char letter : parts[w].toCharArray()) SPEECH.add(block(letter, 1));
            SPEECH.add(block(0, w == parts.length - 1 ? 12 : 1));
        }
    }

    private static short[] block(int value, int blocks) {
        // 800 samples at 16 kHz is 50 ms.
        short[] samples = new short[800 * blocks];
        java.util.Arrays.fill(samples, (short) value);
        return samples;
    }

    private static int hear(short[] data, int offset, int size) {
        synchronized (Phone.class) {
            int copied = 0;
            // Copies across block edges and resumes a half-read head block at spoken. Example: a
            // size of 1000 with a fresh 800-sample head copies 800, drops that block, takes 200
            // from the next and leaves spoken at 200.
            while (copied < size && !SPEECH.isEmpty()) {
                short[] next = SPEECH.get(0);
                int count = Math.min(size - copied, next.length - spoken);
                System.arraycopy(next, spoken, data, offset + copied, count);
                copied += count;
                spoken += count;
                if (spoken == next.length) { SPEECH.remove(0); spoken = 0; }
            }
            if (copied > 0) return copied;
        }
        // With nothing queued it sleeps outside the lock, so queue is never blocked, and returns 0
        // samples; the short sleep keeps the reading thread from spinning.
        try { Thread.sleep(10); } catch (InterruptedException stopped) { Thread.currentThread().interrupt(); }
        return 0;
    }

    private static synchronized boolean quiet() {
        return SPEECH.isEmpty();
    }

    /** Reports the default network as validated to every network callback the app registered. */
    public static void online() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            // Each callback first hears that the network is available, then that it has internet
            // and is validated.
            callback.onAvailable(manager.getActiveNetwork());
            callback.onCapabilitiesChanged(manager.getActiveNetwork(), validated);
        }
        settle(200);
    }

    /** Lets the main looper and the app's worker threads run for about this many milliseconds. */
    public static void settle(long millis) {
        // Each pass advances the main looper's clock by 20 ms and sleeps 20 ms of real time so
        // worker threads move on. Example: settle(50) runs passes at 0, 20 and 40, 60 ms in all.
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException stopped) { Thread.currentThread().interrupt(); }
        }
    }

    /** The windows on screen, topmost last: the activity and any showing dialog. */
    public static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        // Only the latest dialog is seen, so an older dialog still showing beneath it is left out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) windows.add(dialog.getWindow().getDecorView());
        return windows;
    }

    /**
     * Every visible text, window by window; find uses the list in its failure message.
     */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View window : windows(activity)) collect(window, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
            texts.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Finds a visible view by its text or description, the topmost window first. */
    public static View find(Activity activity, String label) {
        List<View> windows = windows(activity);
        // The topmost window is searched first, so a dialog's button wins over an activity view
        // with the same label.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), label);
            if (found != null) return found;
        }
        throw new AssertionError("Nothing on screen reads \"" + label + "\": " + texts(activity));
    }

    /**
     * Like find, but it returns false instead of throwing.
     */
    private static boolean present(Activity activity, String label) {
        for (View window : windows(activity)) if (find(window, label) != null) return true;
        return false;
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches text or content description exactly; the first hit in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)
                || label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps what reads label, as a finger would: a list row through its list. Waits up to 10 s for it. */
    public static void tap(Activity activity, String label) {
        // settle(100) is five 20 ms passes, so 100 tries take about 10 s.
        for (int i = 0; i < 100 && !present(activity, label); i++) settle(100);
        View view = find(activity, label);
        // A list row's own click would not reach the list's item listener, so the list performs
        // the item click. A view with no click listener passes the tap to its parent, as a label
        // inside a clickable row would.
        if (view.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else if (!view.performClick()) {
            ((View) view.getParent()).performClick();
        }
        // Lets the click's effects run before the caller looks at the screen.
        settle(300);
    }

    /** Draws the activity, with any showing dialog centred over it, into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // At least 1 × 1 pixels, because createBitmap rejects a zero size, as before the first
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        List<View> windows = windows(activity);
        if (windows.size() > 1) {
            View dialog = windows.get(1);
            // Dims the activity with translucent black before the dialog is drawn over it.
            canvas.drawColor(0x66000000);
            // Offsets the canvas by half the size difference, so the dialog is drawn centred.
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
