package app.device

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * The device's own address, used when the server cannot tell the public one.
 */
object DeviceIpProvider {

    /**
     * The first IPv4 address of an active, non-loopback interface, or "0.0.0.0" when there is
     * none or the interfaces cannot be read.
     */
    fun getLocalIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return "0.0.0.0"
            for (networkInterface in interfaces) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                for (address in networkInterface.inetAddresses) {
                    if (address is Inet4Address && !address.isLoopbackAddress) {
                        // A null host address moves on to the next address instead of returning.
                        return address.hostAddress ?: continue
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("DeviceIpProvider", "Could not read network interfaces: ${e.message}")
        }
        return "0.0.0.0"
    }
}
