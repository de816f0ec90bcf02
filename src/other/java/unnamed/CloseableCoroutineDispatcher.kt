package unnamed

import java.io.Closeable

/**
 * Coroutine dispatcher that has underlying resources that must be closed
 * when this dispatcher is no longer needed.
 */
public abstract class CloseableCoroutineDispatcher : TaskDispatcher(), Closeable
