/*
 * Drives a suspend lambda with a receiver as a two-step state machine. The first resume calls the
 * block with this object as its continuation. The second resume returns the result it was given,
 * and any further resume throws.
 */
package unnamed

import kotlin.coroutines.Continuation

class SuspendLambdaCoroutine<T, R>(
    val context: Continuation<Any?>,
    completion: Continuation<T>,
    val block: suspend R.() -> T,
    val receiver: R
) : RestrictedContinuation<T>(completion) {

    var label = 0

    override fun invokeSuspend(result: Any?): Any? {
        when (label) {
            0 -> {
                label = 1
                AppLogger.checkResult(result)
                @Suppress("UNCHECKED_CAST")
                return (block as (R, Continuation<T>) -> Any?)(receiver, this) // continue execution
            }
            1 -> {
                label = 2
                AppLogger.checkResult(result)
                return result
            }
            else -> error("This coroutine had already completed")
        }
    }

}
