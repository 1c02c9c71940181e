package L2

import com.google.common.base.Preconditions

/** A read-only List<Int> view of [o] from [p] (inclusive) to [q] (exclusive). */
class b_2(val p: Int, val q: Int, val o: IntArray) : AbstractList<Int>() {
    override val size get() = q - p

    override fun get(index: Int) = o[p + Preconditions.checkElementIndex(index, size)]
}

/** Digit values of ASCII chars: '0'-'9' give 0-9, letters 10-35 in either case, others -1. */
object c_2 {
    val a = ByteArray(128) { Character.digit(it, 36).toByte() }
}
