/*
 * JobOwner wrapping a given gi0 whose isActive is always false.
 */
package unnamed

class InactiveJobOwner(override val job: gi0) : JobOwner  {
    override val isActive: Boolean get() = false
    override fun toString(): String = super.toString()
}
