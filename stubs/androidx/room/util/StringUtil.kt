// Stand-in for the string helper of androidx.room (outside code): writes bind placeholders.
package androidx.room.util

/** Writes SQL bind placeholders. */
object StringUtil {
    fun appendPlaceholders(builder: StringBuilder, count: Int) {
        for (index in 0 until count) {
            if (index > 0) {
                builder.append(",")
            }
            builder.append("?")
        }
    }
}
