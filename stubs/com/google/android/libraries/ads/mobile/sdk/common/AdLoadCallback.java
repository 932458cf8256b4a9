package com.google.android.libraries.ads.mobile.sdk.common;

/** Stand-in for Google Mobile Ads (not served here): hears how an ad load ends. */
public interface AdLoadCallback<T> {
    void onAdLoaded(T ad);

    void onAdFailedToLoad(LoadAdError error);
}
