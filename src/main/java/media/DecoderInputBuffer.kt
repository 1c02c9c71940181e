package media

import java.nio.ByteBuffer

/** A decoder input buffer. */
class DecoderInputBuffer(val data: ByteBuffer)
