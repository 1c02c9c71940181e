package k2

/** A client listener: a type only. */
interface n_2
