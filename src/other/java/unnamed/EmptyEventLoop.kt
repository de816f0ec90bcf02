/*
 * Singleton event loop whose count is always 0 and whose close does nothing.
 */
package unnamed

object EmptyEventLoop : EventLoopBase {
    override val count: Int
        get() = 0
    override fun close() {
    }
}
