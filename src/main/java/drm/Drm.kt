/*
 * DRM session bookkeeping: the manager keeps a prepare count, the playback looper and the
 * references that hold sessions, and each reference records whether it was released and the
 * session it got.
 */
package drm

import android.os.Looper
import format.TrackFormat
import support.EventDispatcher

/** A DRM session for one format; a plain stand-in, as the DRM device is not rebuilt. */
class DrmSession(val format: TrackFormat)

/** Hands out DRM sessions while prepared. */
class SessionManager {
    var prepareCount = 0
    var playbackLooper: Looper? = null
    val sessionReferences = HashSet<SessionReference>()

    /**
     * Returns a fresh session holding the given format on each call, without caching.
     */
    fun acquireSession(looper: Looper, eventDispatcher: EventDispatcher?, format: TrackFormat, flag: Boolean): DrmSession = DrmSession(format)
}

/** A reference to the session that its [manager] gave it, if any. */
class SessionReference(val manager: SessionManager, val eventDispatcher: EventDispatcher?) {
    var released = false
    var session: DrmSession? = null
}
