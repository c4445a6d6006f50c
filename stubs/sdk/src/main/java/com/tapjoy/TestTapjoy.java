/*
 * Test hooks of the Tapjoy offerwall stand-in (this package). Only tests call them; the app never
 * does. failConnect: Tapjoy.connect fails. failRequests: a placement's requestContent fails.
 * noContent: requestContent succeeds without content. holdContent: a shown placement stays shown
 * until dismissContent() (otherwise it is dismissed right after it shows). reset() clears the hooks
 * and the connection.
 */
package com.tapjoy;

public final class TestTapjoy {

    public static volatile boolean failConnect;
    public static volatile boolean failRequests;
    public static volatile boolean noContent;
    public static volatile boolean holdContent;

    private TestTapjoy() {}

    /** Dismisses the placement being shown, if any (on the main looper). */
    public static void dismissContent() {
        TJPlacement.dismissShown();
    }

    public static void reset() {
        failConnect = false;
        failRequests = false;
        noContent = false;
        holdContent = false;
        Tapjoy.connected = false;
    }
}
