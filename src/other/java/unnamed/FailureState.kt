/*
 * Wraps a Throwable cause with a handled flag. The flag is stored as a volatile int so it can be
 * changed atomically.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

open class FailureState(
    @JvmField val cause: Throwable,
    handled: Boolean = false
) {
    companion object {
        /**
         * Finds the field by the name "_handled", so renaming that field makes class
         * initialization fail.
         */
        @JvmField
        val HANDLED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(
            FailureState::class.java,
            "_handled"
        )
    }

    @Volatile
    private var _handled = if (handled) 1 else 0

    val isHandled: Boolean get() = _handled != 0

    override fun toString(): String = "${this::class.java.simpleName}[$cause]"
}
