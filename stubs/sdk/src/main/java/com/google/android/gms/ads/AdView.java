/*
 * Stand-in for the Google Mobile Ads SDK's AdView: a banner view. loadAd answers through
 * StandInAds (on the main looper); a loaded banner shows an "Ad" label in its AdSize and tells the
 * AdListener. After destroy() a pending load reports nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class AdView extends FrameLayout {

    @Nullable
    private AdSize adSize;
    @NonNull
    private String adUnitId = "";
    @Nullable
    private AdListener adListener;
    @Nullable
    private ResponseInfo responseInfo;
    private boolean destroyed;

    public AdView(@NonNull Context context) {
        super(context);
    }

    public void setAdSize(@NonNull AdSize adSize) {
        this.adSize = adSize;
    }

    @NonNull
    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(@NonNull String adUnitId) {
        // Can be set again here, whereas the SDK throws IllegalStateException when the ad unit ID
        // is set a second time.
        this.adUnitId = adUnitId;
    }

    @Nullable
    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(@Nullable AdListener adListener) {
        this.adListener = adListener;
    }

    @Nullable
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(@NonNull AdRequest adRequest) {
        StandInAds.load(adUnitId, info -> {
            if (destroyed) return;
            responseInfo = info;
            showBanner();
            if (adListener != null) adListener.onAdLoaded();
        }, error -> {
            if (destroyed) return;
            if (adListener != null) adListener.onAdFailedToLoad(error);
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    private void showBanner() {
        float density = getResources().getDisplayMetrics().density;
        TextView label = new TextView(getContext());
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(Color.LTGRAY);
        // Without a size the label fills the width here, unlike the SDK, which throws
        // IllegalStateException when loadAd runs before setAdSize.
        int width = adSize != null ? Math.round(adSize.getWidth() * density) : LayoutParams.MATCH_PARENT;
        int height = adSize != null ? Math.round(adSize.getHeight() * density) : LayoutParams.WRAP_CONTENT;
        removeAllViews();
        addView(label, new LayoutParams(width, height, Gravity.CENTER));
    }
}
