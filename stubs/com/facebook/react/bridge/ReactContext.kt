// Stand-in for React Native's context (the host program): the JavaScript side, keeping the events it gets.
package com.facebook.react.bridge

import io.invertase.firebase.interfaces.NativeEvent

/** The JavaScript side, which keeps, in order, the events handed to it. */
class ReactContext {
    val events = ArrayList<NativeEvent>()
}
