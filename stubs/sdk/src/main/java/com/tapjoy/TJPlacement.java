/*
 * Stand-in for the Tapjoy SDK's TJPlacement (here an offerwall placement). requestContent answers
 * on the main looper: a failure when the SDK is not connected (or TestTapjoy.failRequests),
 * otherwise onRequestSuccess followed by onContentReady when there is content (unless
 * TestTapjoy.noContent). showContent shows that content once: onContentShow, then
 * onContentDismiss right after, or when TestTapjoy.dismissContent() is called if
 * TestTapjoy.holdContent is set.
 */
package com.tapjoy;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TJPlacement {

    /** The placement whose content is being shown and held open (TestTapjoy.holdContent). */
    @Nullable
    static TJPlacement shown;

    @NonNull
    private final String name;
    @Nullable
    private final TJPlacementListener listener;
    private volatile boolean contentAvailable;

    /**
     * The context is neither kept nor used here.
     */
    public TJPlacement(@NonNull Context context, @NonNull String placementName,
                       @Nullable TJPlacementListener listener) {
        this.name = placementName;
        this.listener = listener;
    }

    public void requestContent() {
        boolean fail = !Tapjoy.isConnected() || TestTapjoy.failRequests;
        boolean hasContent = !TestTapjoy.noContent;
        Tapjoy.post(() -> {
            if (fail) {
                contentAvailable = false;
                if (listener != null) {
                    listener.onRequestFailure(this, Tapjoy.isConnected()
                            ? new TJError(0, "Content request failed for " + name)
                            : new TJError(-1, "Tapjoy is not connected"));
                }
                return;
            }
            contentAvailable = hasContent;
            if (listener != null) {
                listener.onRequestSuccess(this);
                if (hasContent) listener.onContentReady(this);
            }
        });
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public void showContent() {
        if (!contentAvailable) return;
        contentAvailable = false;
        boolean hold = TestTapjoy.holdContent;
        Tapjoy.post(() -> {
            if (listener != null) listener.onContentShow(this);
            if (hold) {
                shown = this;
            } else if (listener != null) {
                Tapjoy.post(() -> listener.onContentDismiss(this));
            }
        });
    }

    static void dismissShown() {
        Tapjoy.post(() -> {
            TJPlacement placement = shown;
            shown = null;
            if (placement != null && placement.listener != null) {
                placement.listener.onContentDismiss(placement);
            }
        });
    }
}
