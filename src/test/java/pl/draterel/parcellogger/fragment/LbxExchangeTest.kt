package pl.draterel.parcellogger.fragment

import android.view.View
import lbx.LbxStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.activities.MainActivity
import pl.draterel.parcellogger.dialogs.MessageDialog
import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.manager.freshParcelManager
import pl.draterel.parcellogger.model.ParcelComment
import pl.draterel.parcellogger.model.ParcelGps
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Ends the send tab's process for a parcel of logger [device] configured at [time] with a comment
 * and a GPS fix (as its end button and confirm dialog do) and waits for the snackbar that tells how
 * the hand-over ended.
 */
fun endSendProcess(port: Int, device: Int = 21, time: Long = System.currentTimeMillis() / 1000 * 1000): Pair<MainActivity, ParcelManager> {
    val app = RuntimeEnvironment.getApplication()
    pl.draterel.parcellogger.manager.saveSettings(port)
    val manager = freshParcelManager()
    pl.draterel.parcellogger.manager.resetSnackbars()
    manager.startParcelProcess(0)
    val report = manager.createNewReport(0)
    val id = manager.addParcel(app, time, report.id, device, "Leki", "chłodnia", 2f, 8f, 0f, 0f, 600, false)
    manager.addParcelComment(ParcelComment(0, time, id, "chłodnia"))
    manager.addParcelGps(ParcelGps(time, id, 52.25, 21.0))

    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    ShadowLooper.idleMainLooper()
    main.findViewById<View>(R.id.buttonEndSend).performClick()
    ShadowLooper.idleMainLooper()
    val dialog = (main.supportFragmentManager.findFragmentByTag("Dialog") as MessageDialog).dialog as androidx.appcompat.app.AlertDialog
    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    val deadline = System.currentTimeMillis() + 40000
    while (main.findViewById<View>(R.id.snackbar_text) == null && System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
    return main to manager
}

@RunWith(RobolectricTestRunner::class)
class LbxExchangeTest {
    private var silent: DatagramSocket? = null
    private var server: LbxStandIn? = null

    @After
    fun tearDown() {
        server?.close()
        silent?.close()
    }

    private fun freePort() = DatagramSocket(0).use { it.localPort }

    @Test
    fun endingASendHandsTheParcelToTheServerAndMarksItSent() {
        val port = freePort()
        server = LbxStandIn(port).also { it.start() }
        val (main, manager) = endSendProcess(port)
        val received = server!!.received
        assertTrue(received.toString(), received.any { it.startsWith("parcel ") && it.contains("\"Leki\" device 21 interval 600 temp 2.0..8.0") })
        assertTrue(received.toString(), received.any { it.startsWith("comment ") && it.endsWith("chłodnia") })
        assertTrue(received.toString(), received.any { it.startsWith("gps ") && it.contains("52.25 21.0") })
        assertEquals(listOf("Leki"), manager.getParcelsSent(false).map { it.name })
        assertEquals(main.getString(R.string.send_process_success), main.findViewById<android.widget.TextView>(R.id.snackbar_text).text.toString())
    }

    @Test
    fun aSilentServerEndsInFailureWithTheErrorSnackbarAndKeepsTheParcelsToSendAgain() {
        silent = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        val (main, manager) = endSendProcess(silent!!.localPort)
        assertTrue(manager.isProcessActive(0))
        assertEquals(emptyList<String>(), manager.getParcelsSent(false).map { it.name })
        assertEquals(main.getString(R.string.error_sent_to_lbx), main.findViewById<android.widget.TextView>(R.id.snackbar_text).text.toString())
    }

    @Test
    fun anEmptySystemIdEndsInFailureWithTheLoaderHidden() {
        RuntimeEnvironment.getApplication().getSharedPreferences("guid_9", 0).edit().putString("guid_9", "").commit()
        val (main, manager) = endSendProcess(freePort())
        assertTrue(manager.isProcessActive(0))
        assertEquals(main.getString(R.string.error_sent_to_lbx), main.findViewById<android.widget.TextView>(R.id.snackbar_text).text.toString())
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().none { it is android.app.ProgressDialog && it.isShowing })
    }

    @Test
    fun aFrameWithAWrongChecksumIsDroppedAndTheAppAsksAgain() {
        val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).also { silent = it }
        var askedAgain = false
        val server = Thread {
            val packet = java.net.DatagramPacket(ByteArray(2048), 2048)
            fun end(sum: Int) = byteArrayOf(0x01, 0x85.toByte(), 0x00, 0x05, sum.toByte())
            socket.receive(packet)
            val good = -(0x01 + 0x85 + 0x05)
            socket.send(java.net.DatagramPacket(end(good + 1), 5, packet.socketAddress))
            socket.soTimeout = 20000
            socket.receive(packet)
            askedAgain = true
            socket.send(java.net.DatagramPacket(end(good), 5, packet.socketAddress))
        }.apply { isDaemon = true; start() }
        val (_, manager) = endSendProcess(socket.localPort)
        server.join(1000)
        assertTrue(askedAgain)
        assertEquals(listOf("Leki"), manager.getParcelsSent(false).map { it.name })
    }
}
