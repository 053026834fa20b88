// Stand-in for androidx.lifecycle.LiveData (outside code): a value and its observers.
package androidx.lifecycle

/** Holds a value given by its owner, and the observers of that value. */
class LiveData<T>(private val value: T?) {
    val observers = HashSet<Any>()

    fun getValue(): T? = value

    /**
     * Unlike LiveData, there is no main-thread check here.
     */
    fun removeObserver(observer: Any) {
        observers.remove(observer)
    }
}
