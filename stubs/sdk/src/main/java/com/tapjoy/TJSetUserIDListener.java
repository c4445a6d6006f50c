/*
 * Stand-in for the Tapjoy SDK's TJSetUserIDListener: told when Tapjoy.setUserID has set the id.
 */
package com.tapjoy;

/**
 * Tapjoy's own listener also has onSetUserIDFailure, which is left out here because this stub's
 * setUserID never fails.
 */
public interface TJSetUserIDListener {
    void onSetUserIDSuccess();
}
