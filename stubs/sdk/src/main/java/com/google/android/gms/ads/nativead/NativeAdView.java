/*
 * Stand-in for the Google Mobile Ads SDK's NativeAdView: the root of a native ad layout. The app
 * registers its asset views on it and binds the ad with setNativeAd, which fills the MediaView.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class NativeAdView extends FrameLayout {

    @Nullable
    private View headlineView;
    @Nullable
    private View bodyView;
    @Nullable
    private View callToActionView;
    @Nullable
    private View iconView;
    @Nullable
    private View starRatingView;
    @Nullable
    private View advertiserView;
    @Nullable
    private MediaView mediaView;

    public NativeAdView(@NonNull Context context) {
        super(context);
    }

    public NativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Nullable
    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(@Nullable View view) {
        headlineView = view;
    }

    @Nullable
    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(@Nullable View view) {
        bodyView = view;
    }

    @Nullable
    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(@Nullable View view) {
        callToActionView = view;
    }

    @Nullable
    public View getIconView() {
        return iconView;
    }

    public void setIconView(@Nullable View view) {
        iconView = view;
    }

    @Nullable
    public View getStarRatingView() {
        return starRatingView;
    }

    public void setStarRatingView(@Nullable View view) {
        starRatingView = view;
    }

    @Nullable
    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(@Nullable View view) {
        advertiserView = view;
    }

    @Nullable
    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(@Nullable MediaView view) {
        mediaView = view;
    }

    /**
     * Only fills the MediaView; the registered asset views are not tracked for clicks or
     * impressions as the SDK does.
     */
    public void setNativeAd(@NonNull NativeAd ad) {
        if (mediaView != null) {
            NativeAd.Image image = ad.getIcon();
            // The icon stands in for the media content the SDK would show here.
            mediaView.showImage(image != null ? image.getDrawable() : null);
        }
    }
}
