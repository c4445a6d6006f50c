/*
 * Sends tagged messages to Logcat, log at debug level, e and error at error level.
 */
package logging

import android.util.Log

/**
 * The app's one logger, writing through android.util.Log.
 */
object AppLogger {

    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    // Same as e.
    fun error(tag: String, msg: String) = e(tag, msg)
}
