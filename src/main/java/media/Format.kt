package media

import java.io.IOException

/** A media format builder. */
class FormatBuilder {
    var sampleMimeType: String? = null
}

/** A media format. */
class Format(builder: FormatBuilder) {
    val sampleMimeType = builder.sampleMimeType
}

/** Normalises MIME types. */
object MimeTypes {
    fun normalize(mime: String?) = mime?.trim()?.lowercase()
}

/** Media data that could not be parsed. */
class ParserException(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        @JvmStatic
        fun create(cause: Throwable?, message: String?) = ParserException(message, cause)
    }
}

/** Decoded metadata: a type only. */
interface Metadata
