/*
 * Checks how PaymentManager.getPaymentProvider picks GOOGLE_PLAY or STRIPE from the installer
 * package that Robolectric's package manager reports. One test walks a table of installer names,
 * including none at all. The other points the lookup at a package that is not installed.
 */
package com.sydatro.app.data

import android.content.Context
import android.content.ContextWrapper
import com.sydatro.app.data.PaymentManager.PaymentProvider.GOOGLE_PLAY
import com.sydatro.app.data.PaymentManager.PaymentProvider.STRIPE
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaymentManagerProviderTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun onlyAPlayInstallerPaysThroughGooglePlay() {
        // Only the two Play installer names give GOOGLE_PLAY; another store's installer, or no
        // installer (null), gives STRIPE.
        val installers = mapOf(
            "com.android.vending" to GOOGLE_PLAY,
            "com.google.android.feedback" to GOOGLE_PLAY,
            "com.amazon.venezia" to STRIPE,
            null to STRIPE,
        )
        for ((installer, provider) in installers) {
            // Each pass overwrites the installer of the same application, so every entry is
            // checked on its own.
            app.packageManager.setInstallerPackageName(app.packageName, installer)
            assertEquals("installer $installer", provider, PaymentManager.getPaymentProvider(app))
        }
    }

    @Test
    fun anInstallerLookupThatFailsMeansStripe() {
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        // The wrapper changes only the package name, so the Play installer set above belongs to
        // another package and the lookup for this one fails.
        val unknownPackage = object : ContextWrapper(app) {
            override fun getPackageName() = "com.example.not.installed"
        }
        assertEquals(STRIPE, PaymentManager.getPaymentProvider(unknownPackage))
    }
}
