package unnamed

/**
 * Resumes the delegate directly, without dispatching, inside its thread context.
 */
class UndispatchedContinuation<T>(
	context: CoroutineContext,
	continuation: Continuation<in T>
) : ScopedCoroutine<T>(context, continuation) {
	override fun resumeWith(result: Any?) {
		val result2 = AppLogger.recoverResult(result, delegate)
		val ctx = delegate.context
		// Restored in finally even when resume throws, so the calling thread's context is always
		// put back.
		val uCtx = ThreadContextSwitch.update(ctx, null)
		try {
			delegate.resume(result2)
		} finally {
			ThreadContextSwitch.restore(ctx, uCtx)
		}
	}

}
