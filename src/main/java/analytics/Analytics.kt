/*
 * Analytics events and the collector that fans them out: createEventTime reads the
 * elapsed-realtime clock, and sendEvent calls every listener on the calling thread, in the order
 * the listeners were added.
 */
package analytics

import android.os.SystemClock

/** One analytics event; [kind] 3 means an audio decoder was released, its name the [payload]. */
class AnalyticsEvent(val eventTime: Long, val payload: Any?, val kind: Int)

/** Hands events, with their flags, to its listeners. */
class AnalyticsCollector {
    val listeners = ArrayList<(Int, AnalyticsEvent) -> Unit>()

    fun createEventTime(): Long = SystemClock.elapsedRealtime()

    fun sendEvent(eventTime: Long, eventFlag: Int, event: AnalyticsEvent) {
        for (listener in listeners) {
            listener(eventFlag, event)
        }
    }
}
