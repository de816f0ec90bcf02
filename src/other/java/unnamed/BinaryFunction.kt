/*
 * Two-argument function over untyped values, used as BlockCoroutine's body.
 */
package unnamed

interface BinaryFunction {
    fun apply(t: Any?, u: Any?): Any?
}
