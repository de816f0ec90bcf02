/*
 * Chooses the Main coroutine dispatcher once, when the object is first initialised, from the
 * MainDispatcherFactory instances found through the service loader.
 */
package unnamed

import kotlinx.coroutines.internal.MainDispatcherFactory

object MainDispatcherLoader {
    @JvmField
    val fastServiceLoader: Boolean = AppLogger.getSystemProperty("kotlinx.coroutines.fast.service.loader")?.toBoolean() ?: true

    @JvmField
    val mainDispatcher: AbstractCoroutineContext =
        loadMainDispatcher()

    private fun loadMainDispatcher(): AbstractCoroutineContext {
        return try {
            val factories: List<MainDispatcherFactory> =
                AppLogger.toList(AppLogger.serviceLoaderFor(ClassLoaderSource.classLoader()))
            // The factory with the highest loadPriority wins, and an empty list gives null.
            val result = factories.maxByOrNull {

                    factory ->
                factory.loadPriority

            }?.let { factory ->
                try {
                    // The full factory list is passed so the chosen factory can see the
                    // alternatives.
                    factory.createDispatcher(factories)
                } catch (e: Throwable) {
                    // Lets the factory report its hint before the original error is rethrown.
                    factory.hintOnError()
                    throw e
                }
            }
            // Reached only when no factory was found.
            result ?: throw IllegalStateException(
                "Module with the Main dispatcher is missing. " +
                        "Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' " +
                        "and ensure it has the same version as 'kotlinx-coroutines-core'"
            )

        } catch (e: Throwable) {
            throw e
        }

    }
}
