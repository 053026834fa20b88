package output

/** The output of a saved photo. */
class SavedOutput
