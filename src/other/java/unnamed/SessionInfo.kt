package unnamed

import java.io.Serializable

class SessionInfo : Serializable {
    var sessionId: Int = 0
    var sessionStatus: Int = 0
    var rawArchiveName: String? = null
    var archiveName: String? = null
    var posX: Float = 0.toFloat()
    var posY: Float = 0.toFloat()
    var pageCount: Int = 0

    /**
     * Text before the first underscore, for example "A_1" gives "A"; a name without one is returned
     * whole, and a null raw name returns null.
     */
    fun getBaseName() : String? {
        val end = rawArchiveName?.indexOf("_")
        return if (end != null && end >= 0) {
            rawArchiveName?.substring(0, end)
        } else {
            rawArchiveName
        }
    }
}
