/*
 * Thin wrapper over Android's Log that writes debug and warning lines under a tag the caller
 * gives.
 */
package logging

import android.util.Log

/** The camera's log. */
object CameraLogger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}
