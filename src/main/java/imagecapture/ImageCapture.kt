/*
 * Picture-capture plumbing: a capture request carries a dispatcher (an executor plus a callback),
 * a capture state whose future is done once the image is captured, and abort and completion flags.
 * CallbackTask is the Runnable given to that executor. It delivers either a captured image to the
 * callback's continuation or a postview bitmap to its receiver.
 */
package imagecapture

import android.graphics.Bitmap
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import camera.CapturedImage
import camera.OutputOptions
import com.google.common.util.concurrent.ListenableFuture
import coroutines.PendingContinuation
import java.io.File
import java.util.concurrent.Executor

/** What a picture request reports to: its continuation, its file and options, and a receiver for postview bitmaps. */
class PictureCallback(
    val continuation: PendingContinuation<Any?>,
    val file: File,
    val options: OutputOptions,
    val postviewReceiver: (Bitmap) -> Unit
)

/** Runs a request's callback on its [executor]. */
class CallbackDispatcher(val executor: Executor, val callback: PictureCallback)

/** Hands one result to the callback: [kind] 1 a captured image, 2 a postview bitmap. */
class CallbackTask(val dispatcher: CallbackDispatcher, val payload: Any?, val kind: Int) : Runnable {
    override fun run() {
        val callback = dispatcher.callback
        // Any other kind does nothing, and a payload of the wrong type throws ClassCastException.
        when (kind) {
            // canResume is checked first, so a continuation that was already resumed, for instance
            // with an error, is skipped instead of throwing.
            1 -> if (callback.continuation.canResume()) {
                callback.continuation.resumeWith(Result.success(payload as CapturedImage))
            }
            2 -> callback.postviewReceiver(payload as Bitmap)
        }
    }
}

/** A request's capture: its [future] is done once its [completer] is given the captured image. */
class CaptureState {
    /**
     * Assigned inside getFuture, which runs its block at once, so it is already set when the
     * constructor returns.
     */
    lateinit var completer: Completer<Any?>
    val future: ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture { completer = it; "capture" }
}

/** One capture request; [captureState] is done once its image is captured. */
class CaptureRequest(val dispatcher: CallbackDispatcher) {
    var aborted = false
    val captureState = CaptureState()
    var completed = false

    fun markComplete() {
        completed = true
    }
}

/** The camera's callback for one [request]. */
class CaptureCallback(val request: CaptureRequest)

/** The capture requests waiting their turn. */
class CaptureQueue {
    val requests = ArrayDeque<CaptureRequest>()
}
