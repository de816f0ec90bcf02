package unnamed

/**
 * A [Runnable] that does nothing.
 */
object NoOpRunnable : Runnable {
    /**
     * Stateless singleton, so one instance can be posted any number of times.
     */
    override fun run() = Unit
}
