/*
 * Cancellation exception tied to a job. Instances are compared by message, job and cause, and are
 * created without capturing a stack trace.
 */
package unnamed

import java.util.concurrent.CancellationException

/**
 * Cancellation exception that carries the job that was cancelled.
 */
public class JobCancellationException(
    message: String, cause: Throwable?,
    /**
     * The job that was cancelled.
     */
    @JvmField public val job: Job2
) : CancellationException(message) {
    init {
        // The cause is attached through initCause because the superclass constructor takes only a
        // message.
        cause?.let { initCause(it) }
    }

    override fun equals(other: Any?): Boolean =
        other === this ||
                other is JobCancellationException &&
                other.message == message &&
                other.job == job &&
                other.cause == cause

    override fun hashCode(): Int =
        (message!!.hashCode() * 31 + job.hashCode()) * 31 + (cause?.hashCode() ?: 0)

    override fun toString(): String =
        "${super.toString()}; job=$job"

    override fun fillInStackTrace(): Throwable {
        // This skips the stack walk, so the trace stays empty.
        stackTrace = emptyArray()
        return this
    }
}
