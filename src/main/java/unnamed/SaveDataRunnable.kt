package unnamed

import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.model.Data

/**
 * Stores a parcel's downloaded readings; the caller runs it inside a transaction.
 */
class SaveDataRunnable(private val repository: ParcelManager, private val dataList: ArrayList<Data>) : Runnable {
    override fun run() {
        repository.addData(dataList)
    }
}
