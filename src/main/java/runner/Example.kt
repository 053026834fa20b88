/*
 * Runs two dispatcher tasks without an Android runtime: opcode 10 releases a target and then its
 * payload. Opcode 23 removes a tracker's only surface, which completes the tracker's completer.
 */
package runner

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import camera.Releasable
import cameraimpl.SurfaceEntry
import tracking.SurfaceTracker

/** Runs two tasks that need no Android runtime and prints what each did. */
fun main() {
    TaskDispatcher(10, Releasable { println("task 10: released the target") }, Releasable { println("task 10: released the payload") }).run()

    val surface = SurfaceEntry()
    lateinit var completer: Completer<Any?>
    // getFuture runs its block at once, so completer is assigned before the tracker reads it.
    val future = CallbackToFutureAdapter.getFuture { completer = it; "example" }
    val tracker = SurfaceTracker().apply { surfaces.add(surface); this.completer = completer }
    TaskDispatcher(23, tracker, surface).run()
    println("task 23: last surface removed, completer done: ${future.isDone}")
}
