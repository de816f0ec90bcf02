package unnamed

/**
 * Abstract clock, so the source of nanoTime can be supplied.
 */
internal abstract class TimeSource {
    abstract fun nanoTime(): Long
}
