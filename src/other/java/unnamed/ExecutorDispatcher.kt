package unnamed

import java.util.concurrent.RejectedExecutionException

/**
 * A dispatcher that hands its tasks to a [WorkerScheduler].
 */
open class ExecutorDispatcher(
        val corePoolSize: Int = SchedulerDefaults.corePoolSize,
        val maxPoolSize: Int = SchedulerDefaults.maxPoolSize,
        val schedulerName: String? = "DefaultDispatcher"
) : CloseableCoroutineDispatcher() {
    /**
     * Keep-alive and pool sizes are read once, when the dispatcher is constructed.
     */
    val idleWorkerKeepAliveNs = SchedulerDefaults.idleWorkerKeepAliveNs

    /**
     * A var, so the scheduler can be replaced after construction.
     */
    var scheduler = WorkerScheduler(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName)

    /**
     * Dispatch implementation
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // A RejectedExecutionException never reaches the caller; the block is queued on
        // FallbackExecutor instead.
        try {
            scheduler.dispatch(block, DefaultTaskContext.instance, false)
        } catch (e: RejectedExecutionException) {
            // Rejected by the scheduler, hand it to the fallback executor
            FallbackExecutor.instance.enqueue(block)
        }
    }


}
