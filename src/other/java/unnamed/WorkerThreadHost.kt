/*
 * Abstract task loop that requires subclasses to expose a Thread.
 */
package unnamed

abstract class WorkerThreadHost : TaskLoop() {
    abstract val thread : Thread
}
