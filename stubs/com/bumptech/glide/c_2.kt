// Stand-in for a query helper of an image library (outside code): writes bind placeholders.
package com.bumptech.glide

/** Writes SQL bind placeholders. */
object c_2 {
    fun a(builder: StringBuilder, count: Int) {
        for (index in 0 until count) {
            if (index > 0) {
                builder.append(",")
            }
            builder.append("?")
        }
    }
}
