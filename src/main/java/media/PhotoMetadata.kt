package media

/** A photo's metadata. */
class PhotoMetadata
