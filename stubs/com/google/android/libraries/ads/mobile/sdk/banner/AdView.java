package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;

/**
 * Stand-in for Google Mobile Ads (not served here), as a plain ad service: a load shows a
 * placeholder banner and reports it loaded.
 */
public final class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    /**
     * Ignores the request and never fails, whereas a real load fetches over the network and can
     * call onAdFailedToLoad.
     */
    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        TextView banner = new TextView(getContext());
        banner.setText("Sample banner ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(0xffd9d9d9);
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        callback.onAdLoaded(new BannerAd());
    }

    public void destroy() {
        removeAllViews();
    }
}
