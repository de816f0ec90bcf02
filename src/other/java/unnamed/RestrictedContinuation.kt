/*
 * Continuation base for restricted-suspension coroutines, whose context is always
 * EmptyCoroutineContext. Construction fails with IllegalArgumentException when a non-null
 * continuation has any other context.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal abstract class RestrictedContinuation(continuation: Continuation<Any?>?) : ContinuationBase(continuation) {
    init {
        require(continuation == null || continuation.context == EmptyCoroutineContext) { "Coroutines with restricted suspension must have EmptyCoroutineContext" }
    }

    override val context: CoroutineContext
        get() = EmptyCoroutineContext
}
