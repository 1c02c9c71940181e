package a1

import java.nio.ByteBuffer

/** A decoder input buffer. */
class a_2(val s: ByteBuffer)
