/*
 * Pairs a result value with an optional callback that takes a Throwable; equality and hash code
 * use both fields.
 */
package unnamed

class CancellableResult(
    @JvmField val value: Any?,
    @JvmField val onCancellation: ((Throwable) -> Unit)?
) {
    override fun equals(other: Any?): Boolean = this === other ||
            other is CancellableResult && value == other.value && onCancellation == other.onCancellation
    /**
     * A null field counts as 0, so a null value with a null callback hashes to 0.
     */
    override fun hashCode(): Int = (value?.hashCode() ?: 0) * 31 + (onCancellation?.hashCode() ?: 0)
    override fun toString(): String = "CompletedWithCancellation(result=$value, onCancellation=$onCancellation)"
}
