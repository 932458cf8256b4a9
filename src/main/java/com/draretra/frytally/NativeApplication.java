/*
 * Application class that supplies WorkManager with a default configuration built with no custom
 * settings.
 */
package com.draretra.frytally;

import android.app.Application;

import androidx.work.Configuration;

/** Supplies the app-owned WorkManager configuration. */
public final class NativeApplication
        extends Application
        implements Configuration.Provider {
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
