package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/** Stand-in for Google Mobile Ads (not served here): hears banner refreshes. */
public interface BannerAdRefreshCallback {
    void onAdFailedToRefresh(LoadAdError error);

    void onAdRefreshed();
}
