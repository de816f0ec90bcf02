/*
 * Two named marker objects, one for a removed task and one for a closed, empty state.
 */
package unnamed

// Symbols
object TaskSymbols {
    val removedTask = ConditionMarker("REMOVED_TASK")
    val closedEmpty = ConditionMarker("CLOSED_EMPTY")
}
