/*
 * Open base for frame types, carrying only a mutable test string.
 */
package pl.draterel.parcellogger.model

open class Frame {
    var test : String = ""
}
