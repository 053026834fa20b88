package tracking

import androidx.concurrent.futures.j_2
import cameraimpl.SurfaceEntry
import com.google.common.util.concurrent.ListenableFuture

/** Tracks the surfaces in use; [completer] completes when the last one leaves. */
class SurfaceTracker {
    val lock = Any()
    val surfaces = HashSet<SurfaceEntry>()
    var completer: j_2<Any?>? = null
    var pendingFuture: ListenableFuture<Any?>? = null
}
