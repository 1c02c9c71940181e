package m0

import java.io.IOException

/** A media format builder; [m] is the sample MIME type. */
class n_2 {
    var m: String? = null
}

/** A media format; [n] is the sample MIME type. */
class o(builder: n_2) {
    val n = builder.m
}

/** Normalises MIME types. */
object E_2 {
    fun n(mime: String?) = mime?.trim()?.lowercase()
}

/** Media data that could not be parsed. */
class F_2(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        @JvmStatic
        fun a(cause: Throwable?, message: String?) = F_2(message, cause)
    }
}

/** Decoded metadata: a type only. */
interface D_2
