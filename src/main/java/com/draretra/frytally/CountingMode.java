/*
 * Decides which counting mode applies from feature, microphone, fallback and request flags, and
 * records once through a Preferences callback that fast mode became the default. Adoption is
 * skipped while the microphone is active or once already saved.
 */
package com.draretra.frytally;

/** Chooses the counting mode and persists the fast-mode default. */
public final class CountingMode {
    public static final String PREFERENCES = "owner-counting-mode-v1";
    public static final String KEY = "fast-experimental";
    public static final String ADOPTED = "fast-default-adopted-v1";
    public static final String CONTINUOUS = "continuous-trial-v1";

    private CountingMode() {}

    /** Saves the fast-mode default once; throws if it cannot be saved. */
    public static boolean adoptIfNeeded(boolean featureEnabled, boolean microphoneActive, Preferences preferences) {
        if (!featureEnabled || microphoneActive || preferences.adopted()) return false;
        // A failed save throws instead of returning, so the caller cannot go on as if adopted.
        if (!preferences.adoptFast()) throw new IllegalStateException("Counting mode default could not be saved. No microphone was started. Reopen the app to retry.");
        return true;
    }

    public static boolean continuous(boolean featureEnabled, boolean microphoneActive, boolean fallbackResidual, boolean requested) {
        // A fallback residual rules continuous mode out; with the feature off it is continuous
        // regardless of the microphone, otherwise only when idle and requested.
        return !fallbackResidual && (!featureEnabled || (!microphoneActive && requested));
    }

    public static boolean fast(boolean featureEnabled, boolean microphoneActive, boolean fallbackResidual, boolean fastRequested) {
        return featureEnabled && !microphoneActive && !fallbackResidual && fastRequested;
    }

    /**
     * adopted reports whether adoption is saved; adoptFast saves it and returns whether that
     * worked.
     */
    public interface Preferences {
        boolean adopted();
        boolean adoptFast();
    }
}
