/*
 * A companion that is itself a Platform answers value() by delegating to a RandomHolder. It first
 * requires PlatformImplementations.instance to be non-null.
 */
package unnamed

import java.util.Objects

abstract class Platform {
    abstract fun value(): Int

    companion object DefaultCompanion : Platform() {
        @JvmField
        val impl: Platform

        init {
            Objects.requireNonNull(PlatformImplementations.instance)
            impl = RandomHolder()
        }

        override fun value(): Int {
            return impl.value()
        }
    }
}
