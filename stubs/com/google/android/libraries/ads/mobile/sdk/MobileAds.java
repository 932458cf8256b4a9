package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;

/**
 * Stand-in for Google Mobile Ads (not served here), as a plain ad service: initialization
 * completes at once.
 */
public final class MobileAds {
    public interface InitializationListener {
        void initialized(InitializationStatus status);
    }

    private MobileAds() {}

    public static void initialize(Context context, InitializationConfig config, InitializationListener listener) {
        // Context and config are ignored, so no application id is used, unlike the real SDK, which
        // needs that id to initialize.
        listener.initialized(new InitializationStatus());
    }
}
