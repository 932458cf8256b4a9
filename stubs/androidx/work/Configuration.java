package androidx.work;

/**
 * Stand-in for AndroidX WorkManager's Configuration, which no registry here serves: only the
 * Builder and Provider that NativeApplication uses. The app schedules no work.
 */
public final class Configuration {
    private Configuration() {}

    public interface Provider {
        Configuration getWorkManagerConfiguration();
    }

    public static final class Builder {
        /**
         * Builds a configuration with no settings, unlike WorkManager's, which always carries an
         * executor and a worker factory.
         */
        public Configuration build() {
            return new Configuration();
        }
    }
}
