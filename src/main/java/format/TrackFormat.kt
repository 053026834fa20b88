package format

/** A track's format. */
class TrackFormat
