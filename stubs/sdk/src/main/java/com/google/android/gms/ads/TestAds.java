/*
 * Test hooks of the Google Mobile Ads stand-in (this package and its subpackages). Only tests call
 * them; the app never does. While failLoads is set, every ad load (rewarded, interstitial, app
 * open, native, banner) fails with a LoadAdError (code 3, "No fill"); failNextLoad() makes only the
 * next load fail. Tests that set failLoads clear it again.
 */
package com.google.android.gms.ads;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TestAds {

    /** Every load fails while this is set. */
    public static volatile boolean failLoads;

    private static final AtomicBoolean failNext = new AtomicBoolean();

    private TestAds() {}

    /** The next load fails (once). */
    public static void failNextLoad() {
        failNext.set(true);
    }

    /** Whether the load starting now fails; uses up a failNextLoad. */
    static boolean takeFailure() {
        return failNext.getAndSet(false) || failLoads;
    }
}
