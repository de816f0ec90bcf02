/*
 * Three marker values for a coroutine's suspended, undecided or resumed state.
 */
package unnamed

public enum class CoroutineSingletons { COROUTINE_SUSPENDED, UNDECIDED, RESUMED }
