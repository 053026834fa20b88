/*
 * Holds the surfaces in use, with their lock; once the last surface leaves, the completer is
 * completed, and both it and the pending future are set to null.
 */
package tracking

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import cameraimpl.SurfaceEntry
import com.google.common.util.concurrent.ListenableFuture

/** Tracks the surfaces in use; [completer] completes when the last one leaves. */
class SurfaceTracker {
    val lock = Any()
    val surfaces = HashSet<SurfaceEntry>()
    var completer: Completer<Any?>? = null
    var pendingFuture: ListenableFuture<Any?>? = null
}
