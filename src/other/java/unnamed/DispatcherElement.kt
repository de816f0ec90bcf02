/*
 * Defines a coroutine context element whose lookup key is its companion Key.
 */
package unnamed

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class DispatcherElement : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<DispatcherElement>
}
