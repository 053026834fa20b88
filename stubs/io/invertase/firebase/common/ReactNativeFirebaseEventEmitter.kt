// Stand-in for the Firebase bridge's event emitter (outside code): queues events until JavaScript can take them.
package io.invertase.firebase.common

import com.facebook.react.bridge.ReactContext
import io.invertase.firebase.interfaces.NativeEvent

/** Queues events and hands them to the attached context once JavaScript is ready. */
class ReactNativeFirebaseEventEmitter {
    private val queue = ArrayList<NativeEvent>()
    private var context: ReactContext? = null
    private var ready = false

    /**
     * Flushes every queued event at once, whereas the library's emitter sends only events that
     * have a JavaScript listener for their name.
     */
    private fun flush() {
        if (ready && context != null) {
            context!!.events.addAll(queue)
            queue.clear()
        }
    }

    companion object {
        fun notifyJsReady(emitter: ReactNativeFirebaseEventEmitter, ready: Boolean?) {
            emitter.ready = ready == true
            emitter.flush()
        }

        fun attachReactContext(emitter: ReactNativeFirebaseEventEmitter, context: ReactContext?) {
            emitter.context = context
            emitter.flush()
        }

        fun sendEvent(emitter: ReactNativeFirebaseEventEmitter, event: NativeEvent?) {
            if (event != null) {
                emitter.queue.add(event)
            }
            emitter.flush()
        }
    }
}
