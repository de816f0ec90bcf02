package unnamed

open class NestedChainCheck(parent: Job2) : JobSupport(true), ParcelScope {

    init {
        // Runs before supervised is computed, because Kotlin initializes in declaration order.
        B(parent)
    }

    // True as soon as any job up the parent chain reports v().
    @JvmField
    val supervised: Boolean = run {
        var current: JobSupport? = (_parentHandle as? mg0)?.job as JobSupport?

        while (current != null) {
            if (current.v()) return@run true

            // Ends at the first handle that is not an mg0.
            val handle = current._parentHandle as? mg0 ?: break
            current = handle.job as JobSupport?
        }

        false
    }

    override fun v(): Boolean = supervised

    override fun w(): Boolean = true
}
