/*
 * Coroutine that turns its BinaryFunction body into a continuation at construction and starts it
 * cancellably only in onStart.
 */
package unnamed

class BlockCoroutine(
    parentContext: me0,
    block: BinaryFunction
) : li0(parentContext, false) {

    private val continuation = AppLogger.createCoroutine(block, this, this)

    override fun onStart() {
        AppLogger.startCancellable(continuation, this)
    }
}
