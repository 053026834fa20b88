/*
 * Types for observing values and surfaces: ValueFuture reads a delegated future through a blocking
 * property, and ConstantObservable holds one such future. ObserverAdapter carries an atomic active
 * flag, and DeferredSurface pairs a termination future with counters shared by the whole process.
 */
package cameraimpl

import camera.UseCase
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import logging.CameraLogger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Told when a use case is updated. */
fun interface UseCaseStateCallback {
    fun onUseCaseUpdated(useCase: UseCase)
}

/** Observes data, or the error in its place. */
interface DataObserver {
    fun onNewData(value: Any?)

    fun onError(t: Throwable)
}

/** A future whose result is read as [value], as Future.get() reads it. */
class ValueFuture<V>(future: ListenableFuture<V>) : ListenableFuture<V> by future {
    /**
     * Each read calls Future.get on the delegate: it blocks until the future is done, throws
     * ExecutionException wrapping a failure, and throws InterruptedException if the wait is
     * interrupted.
     */
    val value: V
        get() = get()
}

/** An observable whose [future] holds its one value. */
class ConstantObservable(val future: ValueFuture<Any?>)

/** A value seen by observers. */
class ObservedValue(val data: Any?)

/** Passes data to its [observer] while [active]. */
class ObserverAdapter(val observer: DataObserver) {
    val active = AtomicBoolean(true)
}

/** A surface in use. */
class SurfaceEntry

/** A surface whose [terminationFuture] completes when it terminates. */
class DeferredSurface {
    val lock = Any()
    var closed = false
    var useCount = 0
    val terminationFuture: SettableFuture<Any?> = SettableFuture.create()

    /**
     * Used comes before total in the arguments, but the message prints total first; for example,
     * prefix "Surface terminated", used 1 and total 3 give "Surface terminated[total_surfaces=3,
     * used_surfaces=1](...)".
     */
    fun logCounts(prefix: String, used: Int, total: Int) {
        CameraLogger.debug("DeferrableSurface", "$prefix[total_surfaces=$total, used_surfaces=$used]($this)")
    }

    companion object {
        val usedCount = AtomicInteger()
        val totalCount = AtomicInteger()
    }
}
