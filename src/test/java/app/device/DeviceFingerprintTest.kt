/*
 * Checks DeviceFingerprint.getDeviceId against the two preference stores it writes: the id is
 * saved in both, rebuilt the same way when both are cleared, and passed on by FcmRegistrar. A
 * second test shows that a stored value wins over the derived one, and that either store refills
 * the other. The test server is started once for the class because the registration call needs it.
 */
package app.device

import android.content.Context
import app.fcm.FcmRegistrar
import com.sydatro.app.TestServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceFingerprintTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startBackend() {
            TestServer.start()
        }
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val main = app.getSharedPreferences("sydatro_device_prefs", Context.MODE_PRIVATE)
    private val backup = app.getSharedPreferences("sydatro_device_prefs_backup", Context.MODE_PRIVATE)

    private fun clearBoth() {
        main.edit().clear().commit()
        backup.edit().clear().commit()
    }

    @Test
    fun theDeviceIdIsDerivedFromTheDeviceKeptInBothStoresAndSentByTheApp() {
        clearBoth()
        val id = DeviceFingerprint.getDeviceId(app)
        // Lowercase hex in 8-4-4-4-12 groups, the UUID text layout.
        assertTrue(id, id.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
        assertEquals(id, main.getString("sydatro_device_id", null))
        assertEquals(id, backup.getString("sydatro_device_id", null))
        // With both stores empty the same id comes back, so it is derived each time, not only
        // remembered.
        clearBoth()
        assertEquals(id, DeviceFingerprint.getDeviceId(app))

        // FcmRegistrar is given a visitor token, which it needs before it registers.
        app.getSharedPreferences("sydatro_prefs", Context.MODE_PRIVATE).edit().putString("visitor_token", "visitor-1").commit()
        runBlocking { FcmRegistrar.registerTokenWithServer(app, "push-token") }
        // The id the test server received in the latest registration is the same id.
        assertEquals(id, TestServer.server.fcmRegistrations().last()["device_id"])
    }

    @Test
    fun aStoredIdWinsAndTheBackupRestoresTheMainStore() {
        clearBoth()
        main.edit().putString("sydatro_device_id", "stored-id").commit()
        // A value already in the main store is returned as is and copied into the backup.
        assertEquals("stored-id", DeviceFingerprint.getDeviceId(app))
        assertEquals("stored-id", backup.getString("sydatro_device_id", null))

        main.edit().clear().commit()
        backup.edit().putString("sydatro_device_id", "backup-id").commit()
        // With the main store empty, the backup's value is returned and written back to the main
        // store.
        assertEquals("backup-id", DeviceFingerprint.getDeviceId(app))
        assertEquals("backup-id", main.getString("sydatro_device_id", null))
    }
}
