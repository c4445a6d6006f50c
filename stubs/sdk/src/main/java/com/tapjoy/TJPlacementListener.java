/*
 * Stand-in for the Tapjoy SDK's TJPlacementListener: told what a TJPlacement's request and shown
 * content do. The stand-in never calls onPurchaseRequest, onRewardRequest or onClick (nobody taps
 * its offerwall).
 */
package com.tapjoy;

import androidx.annotation.Nullable;

public interface TJPlacementListener {
    void onRequestSuccess(@Nullable TJPlacement placement);

    void onRequestFailure(@Nullable TJPlacement placement, @Nullable TJError error);

    void onContentReady(@Nullable TJPlacement placement);

    void onContentShow(@Nullable TJPlacement placement);

    void onContentDismiss(@Nullable TJPlacement placement);

    void onPurchaseRequest(@Nullable TJPlacement placement, @Nullable TJActionRequest request,
                           @Nullable String productId);

    void onRewardRequest(@Nullable TJPlacement placement, @Nullable TJActionRequest request,
                         @Nullable String itemId, int quantity);

    void onClick(@Nullable TJPlacement placement);
}
