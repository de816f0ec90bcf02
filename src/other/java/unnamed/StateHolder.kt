/*
 * Declares one accessor, getState(), whose result may be null.
 */
package unnamed

interface StateHolder {

    fun getState(): me0?
}
