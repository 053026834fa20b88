// Stand-in for a live data holder of androidx.lifecycle (outside code): a value and its observers.
package androidx.lifecycle

/** Holds a value given by its owner, and the observers of that value. */
class T_2<T>(private val value: T?) {
    val observers = HashSet<Any>()

    fun getValue(): T? = value

    fun removeObserver(observer: Any) {
        observers.remove(observer)
    }
}
