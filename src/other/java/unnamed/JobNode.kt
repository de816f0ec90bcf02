/*
 * Base for nodes attached to a job that always report active and return null from a(). b()
 * detaches the node by compare-and-setting the job's state from this node to EmptyState.EMPTY,
 * retrying until it succeeds or finds a different state.
 */
package unnamed

abstract class JobNode<out J : Job2>(@JvmField val job: J) : JobNodeBase(), jh0, JobOwner {

    override fun isActive(): Boolean = true
    override fun a(): gi0? = null

    override fun b() {
        val jobSupport = job as JobSupport
        while (true) { // lock-free loop on the job's state
            val state = jobSupport.y()
            if (state !is JobNode<*>) {
                if (state is JobOwner && state.a() != null) {
                    notifyHandler()
                }
                return
            }
            if (state !== this) return // some other node -> we were already removed
            if (JobSupport.e.compareAndSet(jobSupport, state, EmptyState.EMPTY)) return // successfully removed
        }
    }

    override fun toString(): String = "${javaClass.simpleName}@${AppLogger.identityHex(this)}[job@${AppLogger.identityHex(job)}]"
}
