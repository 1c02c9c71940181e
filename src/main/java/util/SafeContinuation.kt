package util

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation

/** Hands the first result on to [delegate]; a second one is an error. */
class SafeContinuation(private val delegate: Continuation<Any?>) : Continuation<Any?> {
    private val resumed = AtomicBoolean()

    override val context get() = delegate.context

    override fun resumeWith(result: Result<Any?>) {
        check(resumed.compareAndSet(false, true)) { "Already resumed" }
        delegate.resumeWith(result)
    }
}
