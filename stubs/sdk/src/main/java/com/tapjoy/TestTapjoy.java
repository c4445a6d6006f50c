/*
 * Test hooks of the Tapjoy offerwall stand-in (this package). Only tests call them; the app never
 * does. failConnect: Tapjoy.connect fails. failRequests: a placement's requestContent fails.
 * noContent: requestContent succeeds without content. holdContent: a shown placement stays shown
 * until dismissContent() (otherwise it is dismissed right after it shows); isShowing() tells whether
 * one is held open. userId() is the last id Tapjoy.setUserID was given. reset() clears the hooks,
 * the connection, the user id and a held placement.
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

    public static boolean isShowing() {
        return TJPlacement.shown != null;
    }

    public static String userId() {
        return Tapjoy.userId;
    }

    public static void reset() {
        failConnect = false;
        failRequests = false;
        noContent = false;
        holdContent = false;
        Tapjoy.connected = false;
        Tapjoy.userId = null;
        TJPlacement.shown = null;
    }
}
