/*
 * Declares ParcelScope as an interface that adds nothing to Job2.
 */
package unnamed

interface ParcelScope : Job2
