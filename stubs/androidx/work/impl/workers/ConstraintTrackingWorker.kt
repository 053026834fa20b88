// Stand-in for the constraint tracking worker of androidx.work (outside code): its lock, flag and result.
package androidx.work.impl.workers

import com.google.common.util.concurrent.SettableFuture

/** A worker whose [future] result is set under the lock [h]; [i] is true once its constraints became unmet. */
class ConstraintTrackingWorker {
    val h = Any()
    @Volatile var i = false
    val future: SettableFuture<Any?> = SettableFuture.create()
}
