package common

/** Holds a reference to its owner. */
class Holder(val owner: Any?)
