/*
 * Contract exposing an associated gi0 job and an active flag.
 */
package unnamed

interface JobOwner {
    val job: gi0
    val isActive: Boolean
}
