/*
 * Open, message-less RuntimeException subtype that other exception classes can extend.
 */
package unnamed

open class CoroutineRuntimeException : RuntimeException()
