// Stand-in for a precondition helper of an image library (outside code).
package com.bumptech.glide

/** Checks a state. */
object e_2 {
    fun i(expression: Boolean, message: String) {
        check(expression) { message }
    }
}
