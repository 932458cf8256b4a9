package com.google.android.libraries.ads.mobile.sdk.initialization;

/** Stand-in for Google Mobile Ads (not served here): the outcome of initialization. */
public final class InitializationStatus {
}
