package com.google.android.libraries.ads.mobile.sdk.common;

/** Stand-in for Google Mobile Ads (not served here): why an ad did not load. */
public final class LoadAdError {
    private LoadAdError() {}
}
