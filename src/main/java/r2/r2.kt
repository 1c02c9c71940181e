package r2

/** Rounding checks. */
object a_2 {
    fun b(condition: Boolean) {
        if (!condition) throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
    }
}
