package runner

import androidx.concurrent.futures.j_2
import camera.Releasable
import cameraimpl.SurfaceEntry
import tracking.SurfaceTracker

/** Runs two tasks that need no Android runtime and prints what each did. */
fun main() {
    TaskDispatcher(10, Releasable { println("task 10: released the target") }, Releasable { println("task 10: released the payload") }).run()

    val surface = SurfaceEntry()
    val completer = j_2<Any?>()
    val tracker = SurfaceTracker().apply { surfaces.add(surface); this.completer = completer }
    TaskDispatcher(23, tracker, surface).run()
    println("task 23: last surface removed, completer done: ${completer.future.isDone}")
}
