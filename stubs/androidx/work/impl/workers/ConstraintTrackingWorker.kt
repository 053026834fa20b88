// Stand-in for the constraint tracking worker of androidx.work (outside code): its lock, flag and result.
package androidx.work.impl.workers

import com.google.common.util.concurrent.SettableFuture

/** A worker: its [lock], whether its constraints became unmet, and its [future] result. */
class ConstraintTrackingWorker {
    val lock = Any()
    @Volatile var areConstraintsUnmet = false
    val future: SettableFuture<Any?> = SettableFuture.create()
}
