/*
 * Builds a short failure description and a user-facing advice line for each step of local voice
 * recognition.
 */
package com.draretra.frytally;

/** Formats local-voice failures without sending them off-device. */
public final class VoiceFailure {
    private VoiceFailure() {
    }

    public static String describe(String step, Throwable failure) {
        Throwable root = failure;
        // Goes at most six causes deep and stops at a cause that is its own cause; the six-step
        // limit also ends longer loops.
        for (int i = 0; i < 6 && root.getCause() != null && root.getCause() != root; i++)
            root = root.getCause();
        String className = root.getClass().getSimpleName();
        if ("Listening".equals(step)) return "Step: " + step + "\n" + className;
        String message = root.getMessage();
        if (message == null || message.trim().isEmpty())
            return "Step: " + step + "\n" + className;
        // Control characters become spaces, and paths under /data, /storage or /sdcard become [app
        // file]; for example "open failed: /data/app/model" turns into "open failed: [app file]".
        message = message.replaceAll("[\\p{Cntrl}]+", " ")
            .replaceAll("/(?:data|storage|sdcard)/[^\\s\"']+",
                "[app file]");
        if (message.length() > 300)
            message = message.substring(0, 300) + "…";
        return "Step: " + step + "\n" + className + " — " + message;
    }

    public static String advice(String step, Throwable failure) {
        // The SecurityException check looks at the failure itself, not its root cause, and takes
        // priority over every step.
        if (failure instanceof SecurityException)
            return "Microphone permission was denied. Manual tally still works.";
        if ("Opening microphone".equals(step))
            return "Microphone could not start. Check microphone access and close other recording apps.";
        if ("Listening".equals(step))
            return "Voice stopped while listening. Your count is saved; see Voice details.";
        return "Offline speech could not start. Your count is saved; see Voice details.";
    }
}
