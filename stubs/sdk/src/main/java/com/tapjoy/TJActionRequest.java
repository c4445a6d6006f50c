/*
 * Stand-in for the Tapjoy SDK's TJActionRequest: the purchase or reward request a placement hands
 * its listener. The stand-in's offerwall makes none, so it has no members here.
 */
package com.tapjoy;

/**
 * Tapjoy's own TJActionRequest has completed() and cancelled(); this stub declares neither.
 */
public interface TJActionRequest {
}
