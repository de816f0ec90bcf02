/*
 * Robolectric tests of License. One test stores a key and a system id in the "license" preferences
 * and expects License to take none of it; the other checks which '#'-separated position fills
 * which field.
 */
package pl.draterel.parcellogger.model

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    @Test
    fun aStoredKeyIsRefused() {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                .putString("key", "MTIzNDU2Nzg5MA==").putString("systemId", "516555704").commit()
        val license = License(context)
        assertNull(license.owner)
        assertNull(license.productCode)
        assertFalse(license.activated)
        assertEquals(0L, license.expiryDate)
    }

    @Test
    fun parseLicenseReadsFieldsByPosition() {
        val license = License(RuntimeEnvironment.getApplication())
        // Fields 1, 2, 4 and 7 of nine give expiryDate, owner, deviceId and productCode. With
        // field 1 at 0 and the last field at 1, deviceId is expected to be empty.
        license.parseLicense("1#2000000000#owner#x#dev#x#x#prod#0")
        assertEquals(2000000000L, license.expiryDate)
        assertEquals("owner", license.owner)
        assertEquals("dev", license.deviceId)
        assertEquals("prod", license.productCode)
        license.parseLicense("1#0#owner#x#dev#x#x#prod#1")
        assertEquals("", license.deviceId)
    }
}
