package com.google.android.libraries.ads.mobile.sdk.banner;

/** Stand-in for Google Mobile Ads (not served here): a request for one banner. */
public final class BannerAdRequest {
    public final String adUnitId;
    public final AdSize size;

    private BannerAdRequest(String adUnitId, AdSize size) {
        this.adUnitId = adUnitId;
        this.size = size;
    }

    public static final class Builder {
        private final String adUnitId;
        private final AdSize size;

        public Builder(String adUnitId, AdSize size) {
            this.adUnitId = adUnitId;
            this.size = size;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(adUnitId, size);
        }
    }
}
