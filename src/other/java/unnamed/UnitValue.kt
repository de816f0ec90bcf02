/*
 * Singleton whose only behavior is rendering itself as kotlin.Unit.
 */
package unnamed

object UnitValue {

    override fun toString(): String = "kotlin.Unit"
}
