/*
 * Loads a playlist's lines from a local file; reload skips while a load is pending, unless forced.
 */
package source

import android.net.Uri
import java.io.File

/** Loads the playlist at [uri]; a file Uri stands in for the playlist server. */
class PlaylistLoader(val uri: Uri) {
    var loadPending = false
    var lines: List<String> = emptyList()

    fun load(uri: Uri) {
        // Reads the argument, not the loader's own uri field; a Uri with no path throws
        // NullPointerException.
        lines = File(uri.path!!).readLines()
    }

    fun reload(force: Boolean) {
        if (force || !loadPending) {
            load(uri)
        }
    }
}
