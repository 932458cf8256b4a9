package com.draretra.frytally;

/** Converts PCM frames to a bounded, display-rate microphone percentage. */
public final class VoiceLevel {
    public static final long UPDATE_MS = 120L;

    private long lastUpdate = -1L;

    /**
     * Returns the next 0..100 percentage, or -1 when the fixed update interval
     * has not elapsed or the frame is empty.
     */
    public int sample(short[] pcm, int frames, long nowMs) {
        if (frames <= 0) return -1;
        // At most one reading per 120 ms; the first call always measures.
        if (lastUpdate >= 0 && nowMs - lastUpdate < UPDATE_MS) return -1;
        lastUpdate = nowMs;

        double energy = 0.0;
        for (int i = 0; i < frames; i++) {
            double sample = pcm[i];
            energy += sample * sample;
        }
        // Divides by 32768 so full-scale 16-bit audio gives an RMS near 1.0.
        double rms = Math.sqrt(energy / frames) / 32768.0;
        // Silence returns 0 because log10(0) is undefined.
        if (rms <= 0.0) return 0;
        double db = 20.0 * Math.log10(rms);
        // Maps -60..0 dB onto 0..100. For example, RMS 0.1 is -20 dB, giving 66.7, which rounds to
        // 67.
        double percent = (db + 60.0) * 100.0 / 60.0;
        return (int) Math.round(Math.max(0.0, Math.min(100.0, percent)));
    }
}
