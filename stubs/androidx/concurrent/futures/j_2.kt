// Stand-in for the completer of androidx.concurrent.futures (outside code): completes the future it holds.
package androidx.concurrent.futures

import com.google.common.util.concurrent.SettableFuture

/** Completes its [future] with a value or an error. */
class j_2<T> {
    val future: SettableFuture<T> = SettableFuture.create()

    fun b(value: T): Boolean = future.set(value)

    fun d(error: Throwable): Boolean = future.setException(error)
}
