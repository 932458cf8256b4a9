package com.google.android.libraries.ads.mobile.sdk.banner;

/** Stand-in for Google Mobile Ads (not served here): a loaded banner, which never refreshes. */
public final class BannerAd {
    BannerAd() {}

    public void setBannerAdRefreshCallback(BannerAdRefreshCallback callback) {
    }
}
