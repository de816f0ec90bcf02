/*
 * Holds the result a continuation resumed with, plus optional cancellation handlers, a resume
 * token and a cancel cause.
 */
package unnamed

data class CompletedContinuation(
    val result: Any?,
    val cancelHandler: CancelHandler? = null,
    val onCancellation: ((cause: Throwable) -> Unit)? = null,
    val idempotentResume: Any? = null,
    val cancelCause: Throwable? = null
)
