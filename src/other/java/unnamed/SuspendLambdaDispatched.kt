/*
 * Uses the same two-step state machine as SuspendLambdaCoroutine, but builds on ContinuationBase
 * with an explicit completion context and keeps a separate dispatchContext. At label 0 it calls
 * the receiver lambda with this continuation. At label 1 it returns the resumed result. Any later
 * resume throws.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

class SuspendLambdaDispatched<T, R>(
    val context: Continuation<Any?>,
    val dispatchContext: CoroutineContext,
    completion: Continuation<T>,
    completionContext: CoroutineContext,
    val block: suspend R.() -> T,      // that is the suspending lambda
    val receiver: R                   // that is the lambda receiver
) : ContinuationBase<T>(completion, completionContext){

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
