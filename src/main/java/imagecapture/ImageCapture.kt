package imagecapture

import android.graphics.Bitmap
import androidx.concurrent.futures.j_2
import camera.CapturedImage
import camera.OutputOptions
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
        when (kind) {
            1 -> if (callback.continuation.canResume()) {
                callback.continuation.resumeWith(Result.success(payload as CapturedImage))
            }
            2 -> callback.postviewReceiver(payload as Bitmap)
        }
    }
}

/** One capture request; [captureState] is done once its image is captured. */
class CaptureRequest(val dispatcher: CallbackDispatcher) {
    var aborted = false
    val captureState = j_2<Any?>()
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
