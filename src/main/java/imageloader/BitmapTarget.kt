/*
 * Completes a bitmap load: onBitmapLoaded sets the target's settable future, and a second set on
 * the same target is ignored.
 */
package imageloader

import android.graphics.Bitmap
import com.google.common.util.concurrent.SettableFuture

/** The target of one bitmap load. */
class BitmapTarget {
    val future: SettableFuture<Bitmap> = SettableFuture.create()

    companion object {
        fun onBitmapLoaded(target: BitmapTarget, bitmap: Bitmap) {
            target.future.set(bitmap)
        }
    }
}
