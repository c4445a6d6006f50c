/*
 * Drives PaymentManager on a bare activity, with a callback that records every reported message
 * into results. In one test, no BillingClient log appears while no Play installer is set. After
 * the Play installer is set, a single BillingClient log appears and a price query answers an empty
 * map. No message is reported throughout.
 */
package com.sydatro.app.data

import android.app.Activity
import com.sydatro.app.waitFor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PaymentManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = mutableListOf<String?>()
    /**
     * The callback's first argument is ignored; only the messages are collected, so that the test
     * can assert none arrived.
     */
    private val payments = PaymentManager(activity) { _, message -> results += message }

    @Test
    fun onPlayInstallPendingPurchasesAreCheckedAndPriceLookupAnswersEmpty() {
        payments.checkPendingPurchases()
        assertTrue(ShadowLog.getLogsForTag("BillingClient").isEmpty()) // not a Play install: no billing

        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        payments.checkPendingPurchases()
        assertEquals(1, ShadowLog.getLogsForTag("BillingClient").size)
        var prices: Map<String, String>? = null
        payments.queryProductPrices(listOf("credits_50", "credits_120")) { prices = it }
        // The price answer arrives through the callback and not as a return value, so the test
        // waits until prices is set.
        waitFor { prices != null }
        // An empty map, not null, is expected even though two product ids were asked for.
        assertEquals(emptyMap<String, String>(), prices)
        assertTrue(results.isEmpty())
    }
}
