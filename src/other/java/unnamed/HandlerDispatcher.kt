/*
 * Runs coroutine blocks by posting them to an Android Handler. Each dispatcher is paired with an
 * immediate twin, which skips posting when the caller is already on the handler's looper. Equality
 * and hash follow only the handler's identity, so a plain dispatcher and its immediate twin
 * compare equal.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext

/**
 * Dispatches execution onto an Android [handler][Handler]
 */
public class HandlerDispatcher(
    @JvmField
    public val handler: Handler,
    private val name: String?,
    private val invokeImmediately: Boolean
) : BaseDispatcher() {

    @Volatile
    private var _immediate: HandlerDispatcher?

    init {
        _immediate = if (invokeImmediately) this else null
    }

    /**
     * A plain dispatcher builds its twin when constructed, and the twin's immediate is itself, so
     * this recursion stops after one level.
     */
    private val immediate: HandlerDispatcher =
        _immediate ?: HandlerDispatcher(handler, name, true).also { _immediate = it }

    // the immediate dispatcher runs the block in place when already on the handler's looper
    override fun isDispatchNeeded(context: CoroutineContext): Boolean {
        return !invokeImmediately || Looper.myLooper() != handler.getLooper()
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun getImmediate(): HandlerDispatcher {
        return immediate
    }
    override fun equals(other: Any?): Boolean {
        return other is HandlerDispatcher && other.handler === handler
    }
    override fun hashCode(): Int {
        return System.identityHashCode(handler)
    }
    override fun toString(): String {
        // A non-null toStringInternal result wins; otherwise the name, or the handler's text when
        // name is null, is used, and the immediate variant adds ".immediate".
        return toStringInternal() ?: (name ?: handler.toString()).let {
            if (invokeImmediately) "$it.immediate" else it
        }
    }
}
