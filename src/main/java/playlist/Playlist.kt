/*
 * Lookup chain for playlists: a tracker reaches its controller through a holder, and the
 * controller's playlists map each item's Uri key to that item's loader.
 */
package playlist

import android.net.Uri
import common.Holder
import source.PlaylistLoader

/** The loaders of the playlists, by their items' keys. */
class Playlists {
    val loaders = HashMap<Uri, PlaylistLoader>()
}

/** Controls the [playlists]. */
class PlaylistController(val playlists: Playlists)

/** Tracks playlists for the controller that its [holder] holds. */
class PlaylistTracker(val holder: Holder)

/** One playlist item, known by its [key]. */
class PlaylistItem(val key: Uri)
