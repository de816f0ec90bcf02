/*
 * Declares operations over Data readings: vararg insert, lookups by id or by parcel with start and
 * end bounds, per-id aggregates, and deletion.
 */
package pl.draterel.parcellogger.model

interface DataDao {
    fun insertData(vararg data: Data)

    fun getData(id: Int): List<Data>

    fun getData(parcelId: Int, start: Int, end: Int): List<Data>

    fun getTempMin(id: Int): Float

    fun getTempMax(id: Int): Float

    fun getHumMin(id: Int): Float

    fun getHumMax(id: Int): Float

    fun getDataCount(id: Int): Int

    fun getDataStart(id: Int): Int

    fun getDataEnd(id: Int): Int

    fun deleteAll(id: Int)
}
