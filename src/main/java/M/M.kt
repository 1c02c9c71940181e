package M

import android.os.CancellationSignal

/** Cancellation check: true when the signal is there and cancelled. */
object g_2 {
    fun a(signal: CancellationSignal?) = signal?.isCanceled == true
}
