/*
 * Audio-side event delivery: a renderer names its dispatcher, and ListenerTask is a Runnable that
 * casts the dispatcher's listener to ComponentListener and forwards kind 1 as an initialized
 * track.
 */
package runner

import player.ComponentListener
import support.EventDispatcher

/** An audio renderer and where its events go. */
class AudioRenderer(val eventDispatcher: EventDispatcher)

/** An audio track's configuration. */
class TrackConfig

/** Hands one event to the dispatcher's listener; [kind] 1 is an initialized audio track. */
class ListenerTask(val eventDispatcher: EventDispatcher, val payload: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // Other kinds do nothing; a listener that is not a ComponentListener throws
            // ClassCastException.
            1 -> (eventDispatcher.listener as ComponentListener).onAudioTrackInitialized(payload as TrackConfig)
        }
    }
}
