/*
 * Declares a ThreadLocalFlag over TrackingState, built with the initial value false.
 */
package unnamed

class TrackingFlag() : ThreadLocalFlag<TrackingState>(false)
