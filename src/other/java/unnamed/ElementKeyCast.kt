/*
 * Maps a coroutine context element to itself when it is a CloseableCoroutineDispatcher, and to
 * null for any other element.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda

object ElementKeyCast : Lambda<CloseableCoroutineDispatcher?>(1),
    Function1<CoroutineContext.Element, CloseableCoroutineDispatcher?> {

    override fun invoke(it: CoroutineContext.Element): CloseableCoroutineDispatcher? =
        if (it is CloseableCoroutineDispatcher) it else null

}
