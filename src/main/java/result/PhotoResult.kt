package result

import media.PhotoMetadata
import java.net.URI

/** A saved photo: where it is and its metadata. */
class PhotoResult(val uri: URI, val metadata: PhotoMetadata)
