/*
 * Mutable value holder whose fields all start at zero.
 */
package pl.draterel.parcellogger.view

class SimpleData {
    var timestamp: Long = 0
    var value: Float = 0f
    var alarmLow: Int = 0
    var alarmHigh: Int = 0
    var step: Int = 0
}
