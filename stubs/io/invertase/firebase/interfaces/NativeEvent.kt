// Stand-in for the Firebase bridge's event type (outside code).
package io.invertase.firebase.interfaces

/** An event for JavaScript. */
interface NativeEvent
