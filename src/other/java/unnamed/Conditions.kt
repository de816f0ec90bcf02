/*
 * Shared ConditionMarker constant, exposed to Java as a static field.
 */
package unnamed

object Conditions {

    @JvmField
    val conditionFalse: Any = ConditionMarker("CONDITION_FALSE")
}
