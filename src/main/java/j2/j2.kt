package j2

/** Connection callbacks of an API client: a type only. */
interface j_2

/** Connection failure listener of an API client: a type only. */
interface k_2

/** An API client: a type only. */
interface c_2
