/*
 * Singleton dispatcher that cannot be closed; its IO view caps parallelism by a system property
 * that defaults to the larger of 64 and the CPU count.
 */
package unnamed

object DefaultDispatcher : ExecutorDispatcher() {

    val IO: TaskDispatcher = LimitedDispatcher(this, AppLogger.systemProp("kotlinx.coroutines.io.parallelism", maxOf(64, CpuInfo.processorCount)), "Dispatchers.IO", 1)

    override fun close(): Nothing =
        throw UnsupportedOperationException("Dispatchers.Default cannot be closed")

    override fun toString(): String = "Dispatchers.Default"
}
