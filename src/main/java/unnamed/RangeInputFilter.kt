package unnamed

import android.text.InputFilter
import android.text.Spanned

/**
 * Accepts an edit only when the text it leaves is empty, a lone minus sign (for a negative minimum)
 * or a number from min to max; any other edit is dropped.
 */
class RangeInputFilter(private val min: Int, private val max: Int) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
        if (result.isEmpty() || (result == "-" && min < 0)) return null
        val value = result.toFloatOrNull()
        return if (value != null && value >= min && value <= max) null else ""
    }
}
