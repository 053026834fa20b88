/*
 * Camera-side building blocks: a serial executor over one background thread, and a holder pairing
 * an executor with an optional handler thread. Single-method interfaces cover taking requests,
 * releasing resources and closing images, and a guard fails when called off the main thread.
 */
package camera

import android.os.HandlerThread
import android.os.Looper
import media.PhotoMetadata
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The camera's executor: one background thread. */
class CameraExecutor : Executor {
    val lock = Any()
    /**
     * A single worker thread runs commands one at a time, in submission order; once the service is
     * shut down, it rejects new commands.
     */
    val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    override fun execute(command: Runnable) {
        executorService.execute(command)
    }
}

/** An executor and the handler thread beside it, if any. */
class ExecutorHolder(val executor: Executor, val handlerThread: HandlerThread?)

/** A request to the camera. */
class CameraRequest

/** Accepts camera requests. */
fun interface RequestReceiver {
    fun accept(request: CameraRequest)
}

/** Something that can be released. */
fun interface Releasable {
    fun release()
}

/** A camera use case. */
open class UseCase

/** The preview use case. */
class PreviewUseCase : UseCase()

/** A captured image, released by [close]. */
fun interface CapturedImage {
    fun close()
}

/** A failed capture. */
class CaptureException(message: String) : Exception(message)

/** The options of a photo's output. */
class OutputOptions(val metadata: PhotoMetadata)

/** Checks of the running thread. */
object Threads {
    fun checkMainThread() {
        // Compares the main looper's thread with the current thread by identity, and throws
        // IllegalStateException on any other thread.
        check(Looper.getMainLooper().thread === Thread.currentThread()) { "Not in the application's main thread." }
    }
}
