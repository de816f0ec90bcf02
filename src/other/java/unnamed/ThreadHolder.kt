/*
 * ThreadBoundLoop whose thread is always the one given at construction.
 */
package unnamed

class ThreadHolder(
    private val boundThread: Thread
) : ThreadBoundLoop() {
    override val thread: Thread get() = boundThread
}
