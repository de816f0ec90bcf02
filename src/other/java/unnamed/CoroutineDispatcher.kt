package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Base class for coroutine dispatchers; a dispatcher is the [ContinuationInterceptor] of its context.
 */
public abstract class CoroutineDispatcher :
    CoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {

    /**
     * A key for [CoroutineDispatcher] instance in the coroutine context.
     */
    public companion object Key : ElementKey<ContinuationInterceptor, CoroutineDispatcher>(
        ContinuationInterceptor,
        { it as? CoroutineDispatcher })

    /**
     * Returns `true` if execution should be dispatched into another thread.
     */
    public open fun isDispatchNeeded(context: CoroutineContext): Boolean = true

    /**
     * Dispatches execution of a runnable `block` onto another thread in the given `context`.
     */
    public abstract fun dispatch(context: CoroutineContext, block: Runnable)

    /**
     * An ElementKey matches this key or a subtype key whose topmostKey is ContinuationInterceptor.
     * safeCast gives null when this dispatcher is not of that subtype.
     */
    public override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        @Suppress("UNCHECKED_CAST")
        if (key is ElementKey<*, *>) {
            return if (this.key == key || key.topmostKey == this.key) key.safeCast(this) as? E else null
        }
        @Suppress("UNCHECKED_CAST")
        return if (ContinuationInterceptor == key) this as E else null
    }

    /**
     * A lone element is a whole context, so removing it leaves EmptyCoroutineContext, and any
     * other key leaves this unchanged.
     */
    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        if (key is ElementKey<*, *>) {
            return if ((this.key == key || key.topmostKey == this.key) && // if this element is removed the context has to contain just EmptyCoroutineContext
                key.safeCast(this) != null
            ) {
                EmptyCoroutineContext
            } else {
                this
            }
        }
        return if (ContinuationInterceptor == key) EmptyCoroutineContext else this
    }

    // Wraps the continuation so that its resumption goes through this dispatcher
    public final override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
        DispatchedContinuation(this, continuation)

    /**
     * Disposes the parent handle of a reusable cancellable continuation and replaces it with
     * NonDisposableHandle, whose dispose does nothing.
     */
    public override fun releaseInterceptedContinuation(continuation: Continuation<*>) {
        // Unconditional cast is safe here, we already asserted it in "interceptContinuation"
        val dispatched = continuation as DispatchedContinuation<*>
        val cancellable = dispatched.reusableCancellable()
        if (cancellable != null) {
            (cancellable._parentHandle as DisposableHandle?)?.dispose()
            cancellable._parentHandle = NonDisposableHandle
        }
    }

    /**
     * Prints the class simple name followed by hexAddress.
     */
    override fun toString(): String = "${javaClass.simpleName}@$hexAddress"
}
