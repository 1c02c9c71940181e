/*
 * Throws ArithmeticException when rounding turned out to be needed under mode UNNECESSARY.
 */
package util

/** Rounding checks. */
object RoundingChecks {
    fun checkRoundingUnnecessary(condition: Boolean) {
        if (!condition) throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
    }
}
