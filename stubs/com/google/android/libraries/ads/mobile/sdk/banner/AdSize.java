package com.google.android.libraries.ads.mobile.sdk.banner;

/** Stand-in for Google Mobile Ads (not served here): a banner size in dp. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    public final int width;
    public final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
