/*
 * Builds Handlers for a Looper, asynchronous ones when immediate is set, and uses one on the main
 * looper to build mainDispatcher.
 */
package unnamed

import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Created once, when this file's class is loaded; runCatching turns any reflection or construction
 * failure into null.
 */
private val mainDispatcher: BaseDispatcher? =
    runCatching { ri0(createHandler(Looper.getMainLooper(), true), null, false) }.getOrNull()

// With immediate set, creates an asynchronous Handler through reflection where available.
fun createHandler(looper: Looper, immediate: Boolean): Handler {
    if (immediate) {
        // On API 28 and above, Handler.createAsync is called through reflection.
        if (Build.VERSION.SDK_INT >= 28) {
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        // On older levels, it tries a constructor taking a Looper, a Callback and an async flag,
        // and falls back to a plain Handler if that constructor is absent.
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (e: NoSuchMethodException) {
            return Handler(looper)
        }
        return constructor.newInstance(looper, null, true)
    }
    return Handler(looper)
}
