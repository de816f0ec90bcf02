package unnamed

import pl.draterel.parcellogger.model.Data

/**
 * Orders readings by time, oldest first.
 */
class DataRecordComparator : Comparator<Data> {
    override fun compare(a: Data, b: Data): Int = a.timestamp.compareTo(b.timestamp)
}
