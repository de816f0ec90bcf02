/*
 * Yields values from first toward last in steps of step, ending on last. For example, 1, 7, 3
 * yields 1, 4, 7. last must be reachable from first in whole steps. An empty range starts with
 * hasRemaining false, so nextInt throws.
 */
package unnamed

import java.util.NoSuchElementException

class IntProgressionIterator(first: Int, last: Int, val step: Int) : IntIterator() {
    val last: Int
    var hasRemaining: Boolean
    var nextValue: Int

    init {
        hasRemaining = if (step > 0) first <= last else first >= last
        this.last = last
        nextValue = if (hasRemaining) first else last
    }

    override fun hasNext(): Boolean = hasRemaining

    override fun nextInt(): Int {
        val value = nextValue
        if (value == last) {
            if (!hasRemaining)
                throw NoSuchElementException()
            hasRemaining = false
        } else {
            nextValue += step
        }
        return value
    }
}
