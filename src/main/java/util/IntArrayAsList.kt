package util

import com.google.common.base.Preconditions

/** A read-only List<Int> view of [array] from [start] (inclusive) to [end] (exclusive). */
class IntArrayAsList(val start: Int, val end: Int, val array: IntArray) : AbstractList<Int>() {
    override val size get() = end - start

    override fun get(index: Int) = array[start + Preconditions.checkElementIndex(index, size)]
}

/** Digit values of ASCII chars: '0'-'9' give 0-9, letters 10-35 in either case, others -1. */
object AsciiDigits {
    val values = ByteArray(128) { Character.digit(it, 36).toByte() }
}
