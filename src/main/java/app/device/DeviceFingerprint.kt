/*
 * Returns a device identifier that stays the same across calls, and a short hash of the device's
 * build, display, locale and time zone values. getDeviceId reads a stored ID from a primary
 * preferences file and then from a backup file. If neither has one, it derives a UUID-shaped
 * string from a SHA-256 of build and display properties, and it then writes the result to both
 * files. collectDeviceInfo joins a wider set of values with "|" and passes them through a 32-bit
 * mixing hash to get a base-36 string. The two paths share no state.
 */
package app.device

import android.content.Context
import android.os.Build
import android.util.Log
import java.security.MessageDigest
import java.util.TimeZone

object DeviceFingerprint {

    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("sydatro_device_prefs", Context.MODE_PRIVATE)
        val backupPrefs = context.getSharedPreferences("sydatro_device_prefs_backup", Context.MODE_PRIVATE) // dubbele backup!

        // 1. OPGESLAGEN?
        var deviceId = prefs.getString("sydatro_device_id", null)
            ?: backupPrefs.getString("sydatro_device_id", null)?.also {
                // A value found only in the backup is copied back into the primary file before it
                // is returned.
                prefs.edit().putString("sydatro_device_id", it).apply()
                Log.i("DeviceFingerprint", "device_id hersteld van backup: $it")
            }

// 2. ANDERS: HARDWARE-BASED ID
        if (deviceId == null) {
            // The inputs are fixed build and display values, so the same device and screen give
            // the same ID again even after both preference files are cleared.
            deviceId = deterministicId(context)
            Log.i("DeviceFingerprint", "Deterministisch device_id gegenereerd: $deviceId")
        }
        // Both files are rewritten on every call, so an ID present in only one of them is copied
        // to the other.
        prefs.edit().putString("sydatro_device_id", deviceId).apply()
        backupPrefs.edit().putString("sydatro_device_id", deviceId).apply()

        return deviceId
    }

    // Maakt altijd hetzelfde UUID voor hetzelfde device
    private fun deterministicId(context: Context): String {
        val str = listOf(
            Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE,
            Build.PRODUCT, Build.HARDWARE, Build.BOARD,
            context.resources.displayMetrics.densityDpi.toString(),
            context.resources.displayMetrics.widthPixels.toString() + "x" + context.resources.displayMetrics.heightPixels.toString()
        ).joinToString("|")
        val bytes = MessageDigest.getInstance("SHA-256").digest(str.toByteArray())
        // The first 16 of the 32 digest bytes give 32 hex characters.
        val hex = bytes.take(16).joinToString("") { "%02x".format(it) }
        // The 32 hex characters are split 8-4-4-4-12 to look like a UUID; no version or variant
        // bits are set.
        return "${hex.substring(0,8)}-${hex.substring(8,12)}-${hex.substring(12,16)}-${hex.substring(16,20)}-${hex.substring(20,32)}"
    }

    fun collectDeviceInfo(context: Context): String {
        val info = mutableListOf<String>()
        info.add(Build.MANUFACTURER)
        info.add(Build.BRAND)
        info.add(Build.MODEL)
        info.add(Build.DEVICE)
        info.add(Build.PRODUCT)
        info.add(Build.HARDWARE)
        info.add(Build.BOARD)
        info.add(Build.VERSION.RELEASE)
        info.add(Build.VERSION.SDK_INT.toString())
        info.add(Build.VERSION.INCREMENTAL)
        info.add(Build.VERSION.CODENAME)

        val metrics = context.resources.displayMetrics
        info.add("${metrics.widthPixels}x${metrics.heightPixels}")
        info.add(metrics.densityDpi.toString())
        info.add(metrics.density.toString())
        info.add(metrics.scaledDensity.toString())

        val config = context.resources.configuration
        info.add(config.locale.toString())
        info.add(config.fontScale.toString())
        info.add(config.orientation.toString())

        val timezone = TimeZone.getDefault()
        info.add(timezone.id)
        info.add(timezone.rawOffset.toString())

        info.add(Build.FINGERPRINT)
        info.add(Build.ID)
        info.add(Build.TAGS)
        info.add(Build.TYPE)
        // The hash depends on the order of the entries, so adding or reordering one changes every
        // result; a change of locale, font scale, orientation or time zone also changes it.
        return toBase36Hash(info.joinToString("|"))
    }

    private fun toBase36Hash(input: String): String {
        var h1 = 0x12345678
        // Each UTF-16 code is XORed in and then multiplied, and Int overflow wraps silently.
        for (c in input) h1 = (h1 xor c.code) * 0x9E3779B1.toInt()
        // These shift-XOR and multiply steps spread the high bits into the low bits before output.
        var h = h1 xor (h1 ushr 16)
        h = h * 0x85EBCA6B.toInt()
        h = h xor (h ushr 13)
        h = h * 0xC2B2AE35.toInt()
        h = h xor (h ushr 16)
        // The mask turns a negative Int into its unsigned value (0..4294967295), which avoids a
        // leading "-" and gives at most seven base-36 digits.
        return (h.toLong() and 0xFFFFFFFFL).toString(36)
    }
}
