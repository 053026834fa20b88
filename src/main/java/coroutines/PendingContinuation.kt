/*
 * Ensures a Kotlin continuation resumes at most once: resumeWith flips an atomic flag by
 * compare-and-set and throws IllegalStateException on any later call, while canResume reads that
 * flag.
 */
package coroutines

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation

/** Resumes a Kotlin [continuation] once. */
class PendingContinuation<T>(private val continuation: Continuation<T>) {
    private val resumed = AtomicBoolean(false)

    fun canResume(): Boolean = !resumed.get()

    fun resumeWith(result: Result<T>) {
        check(resumed.compareAndSet(false, true)) { "Already resumed" }
        continuation.resumeWith(result)
    }
}
