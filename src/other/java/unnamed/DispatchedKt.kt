/*
 * Resumes a continuation with a result, either through its dispatcher or inline on the current
 * thread's unconfined event loop. When the dispatcher asks for dispatch, the result's state and
 * resume mode are stored on the continuation, which is then handed over as a task. Otherwise
 * executeUnconfined either queues the continuation on an unconfined loop that is already running,
 * or runs the resume inline and then drains whatever that loop queued.
 */
package unnamed

import kotlin.coroutines.Continuation

internal val UNDEFINED = ConditionMarker("UNDEFINED")

internal val REUSABLE_CLAIMED = ConditionMarker("REUSABLE_CLAIMED")

/**
 * Resumes the continuation with [result]; a [DispatchedContinuation] is resumed through its dispatcher.
 */
internal fun <T> Continuation<T>.resumeCancellableWith(
    result: Result<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
): Unit = when (this) {
    is DispatchedContinuation -> resumeCancellableWith(result, onCancellation)
    else -> resumeWith(result)
}

private inline fun <T> DispatchedContinuation<T>.resumeCancellableWith(
    result: Result<T>,
    noinline onCancellation: ((cause: Throwable) -> Unit)?
) {
    val state = result.toState(onCancellation)
    // Resume the continuation via DispatchedTask
    if (dispatcher.isDispatchNeeded(context)) {
        // Stored before dispatch because the dispatched task reads them when it runs, which can be
        // as soon as dispatch is called.
        _state = state
        resumeMode = 1
        dispatcher.dispatch(context, this)
    } else {
        executeUnconfined(state, 1) {
            // A cancelled job resumes the continuation with its cancellation exception instead
            val job = context[Job2]
            // An inactive job makes the continuation fail with the job's cancellation exception,
            // and a CompletedWithCancellation state's callback receives that cause first.
            val cancelled = if (job != null && !job.isActive) {
                val cause = job.getCancellationException()
                if (state is CompletedWithCancellation) {
                    state.onCancellation(cause)
                }
                resumeWith(Result.failure(cause))
                true
            } else {
                false
            }
            if (!cancelled) {
                val currentContext = context
                val oldValue = updateThreadContext(currentContext, countOrElement)
                try {
                    continuation.resumeWith(result)
                } finally {
                    restoreThreadContext(currentContext, oldValue)
                }
            }
        }
    }
}

internal inline fun DispatchedContinuation<*>.executeUnconfined(
    contState: Any?, mode: Int,
    block: () -> Unit
) {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    // Nested calls queue on the running loop instead of resuming inline, and the outer call's
    // drain loop below runs them.
    if (eventLoop.isUnconfinedLoopActive) {
        _state = contState
        resumeMode = mode
        eventLoop.dispatchUnconfined(this)
    } else {
        // The use count is raised before the block and lowered in finally, so it stays balanced
        // even when the block throws.
        eventLoop.incrementUseCount(unconfined = true)
        try {
            block()
            while (eventLoop.processUnconfinedEvent()) { /* check for more */ }
        } catch (e: Throwable) {
            // Failures here are reported as fatal
            handleFatalException(e, null)
        } finally {
            eventLoop.decrementUseCount(unconfined = true)
        }
    }
}
