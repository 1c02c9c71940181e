package util

import android.os.CancellationSignal

/** Cancellation check: true when the signal is there and cancelled. */
object Cancellation {
    fun isCancelled(signal: CancellationSignal?) = signal?.isCanceled == true
}
