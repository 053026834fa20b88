package pending

import com.google.common.util.concurrent.ListenableFuture

/** The inner worker's result future. */
typealias PendingResult = ListenableFuture<Any?>
