/*
 * Holds license fields read from the "license" preferences. When a "key" entry exists, the
 * constructor passes it to the native stringFromJNI, decodes the bytes as Cp1250 and gives the
 * text to parseLicense, which fills the fields from '#'-separated tokens. The companion init loads
 * the "auth" library before any instance can make that native call.
 */
package pl.draterel.parcellogger.model

import android.content.Context
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.StringTokenizer

class License(context: Context) {

    val appContext: Context = context

    var expiryDate: Long = 0
    var owner: String? = null
    var deviceId: String? = null
    var productCode: String? = null
    var activated: Boolean = false

    /**
     * Implemented in the 'auth' native library.
     */
    external fun stringFromJNI(encoded: String?): ByteArray

    companion object {
        // Loads the 'auth' native library.
        init {
            System.loadLibrary("auth")
        }
    }

    init {
        val settings = appContext.getSharedPreferences("license", Context.MODE_PRIVATE)
        if (settings.contains("key")) {
            try {
                // Only UnsupportedEncodingException is caught here, so a NumberFormatException
                // thrown while parsing reaches the caller of the constructor.
                parseLicense(String(stringFromJNI(settings.getString("key", "")), Charset.forName("Cp1250")))
            }
            catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
    }

    fun parseLicense(json: String) {
        // StringTokenizer skips empty tokens, so "a##b" gives two tokens and every later position
        // moves up. For example, "0#99#Ann#x#D1#y#z#P#1" gives expiryDate 99, owner Ann,
        // productCode P, activated true and then deviceId "".
        val includedToken = StringTokenizer(json, "#")
        var i = -1
        while (includedToken.hasMoreElements()) {
            i++
            val token = includedToken.nextElement() as String
            if (i == 0) {
                val encDate = token.toLong()
            } else if (i == 1) {
                // expiry date
                expiryDate = token.toLong()
            } else if (i == 2) {
                // owner
                owner = token
            } else if (i == 4) {
                // device ID
                deviceId = token
            } else if (i == 7) {
                // product ID
                productCode = token
            } else if (i == 8) {
                // activated flag
                activated = (token.toInt() == 1)

                // device ID is cleared once activated
                if (activated) {
                    deviceId = ""
                }
            }
        }
    }
}
