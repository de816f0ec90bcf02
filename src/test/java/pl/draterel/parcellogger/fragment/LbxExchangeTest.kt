/*
 * End-to-end tests of handing a send process over to a server over UDP on the loopback interface.
 * `endSendProcess` seeds a parcel with a comment and a GPS fix, points the settings at a port, and
 * confirms the end of the send process on `MainActivity`. It then polls until a snackbar appears.
 * Tests either run `LbxStandIn` on a free port and inspect its `received` lines, bind a socket
 * that never answers, or answer with hand-built frames from a thread. `tearDown` closes whatever
 * was opened so each test's port is released.
 */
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
 * and a GPS fix, and what [more] adds to it (as its end button and confirm dialog do) and waits for
 * the snackbar that tells how the hand-over ended.
 */
fun endSendProcess(port: Int, device: Int = 21, time: Long = System.currentTimeMillis() / 1000 * 1000,
                   more: (ParcelManager, Int) -> Unit = { _, _ -> }): Pair<MainActivity, ParcelManager> {
    val app = RuntimeEnvironment.getApplication()
    // The port is saved before `MainActivity` is built, so the exchange started by the confirm
    // button goes to this port.
    pl.draterel.parcellogger.manager.saveSettings(port)
    val manager = freshParcelManager()
    // Reset before the run, because the loop below treats any `snackbar_text` view as the end of
    // the exchange.
    pl.draterel.parcellogger.manager.resetSnackbars()
    // Process type 0 is the one the send tab's end button closes; the tests check it afterwards
    // with `isProcessActive(0)`.
    manager.startParcelProcess(0)
    val report = manager.createNewReport(0)
    // Temperature limits are 2..8 and the interval is 600. The first test expects exactly these in
    // the server's `parcel` line as `interval 600 temp 2.0..8.0`.
    val id = manager.addParcel(app, time, report.id, device, "Leki", "chłodnia", 2f, 8f, 0f, 0f, 600, false)
    manager.addParcelComment(ParcelComment(0, time, id, "chłodnia"))
    manager.addParcelGps(ParcelGps(time, id, 52.25, 21.0))
    // `more` runs before the activity exists, so any rows it adds are part of what the end of the
    // process hands over.
    more(manager, id)

    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    ShadowLooper.idleMainLooper()
    main.findViewById<View>(R.id.buttonEndSend).performClick()
    ShadowLooper.idleMainLooper()
    // The confirm dialog is the `MessageDialog` tagged `Dialog`; its positive button starts the
    // exchange.
    val dialog = (main.supportFragmentManager.findFragmentByTag("Dialog") as MessageDialog).dialog as androidx.appcompat.app.AlertDialog
    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    // The exchange finishes off the main thread, so the loop alternates idling and 50 ms sleeps.
    // After 40 s it returns anyway, letting the caller's assertions fail instead of hanging.
    val deadline = System.currentTimeMillis() + 40000
    while (main.findViewById<View>(R.id.snackbar_text) == null && System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
    return main to manager
}

@RunWith(RobolectricTestRunner::class)
class LbxExchangeTest {
    /**
     * Sockets the tests bind themselves are kept in fields so `tearDown` closes them even when an
     * assertion throws.
     */
    private var silent: DatagramSocket? = null
    private var server: LbxStandIn? = null

    @After
    fun tearDown() {
        server?.close()
        silent?.close()
    }

    /**
     * Binding port 0 gets a port from the system. `use` closes the socket so the server can bind
     * the same number.
     */
    private fun freePort() = DatagramSocket(0).use { it.localPort }

    @Test
    fun endingASendHandsTheParcelToTheServerAndMarksItSent() {
        val port = freePort()
        server = LbxStandIn(port).also { it.start() }
        val (main, manager) = endSendProcess(port)
        val received = server!!.received
        // Passing the received lines as the message prints everything the server saw when the
        // match fails.
        assertTrue(received.toString(), received.any { it.startsWith("parcel ") && it.contains("\"Leki\" device 21 interval 600 temp 2.0..8.0") })
        assertTrue(received.toString(), received.any { it.startsWith("comment ") && it.endsWith("chłodnia") })
        assertTrue(received.toString(), received.any { it.startsWith("gps ") && it.contains("52.25 21.0") })
        assertEquals(listOf("Leki"), manager.getParcelsSent(false).map { it.name })
        assertEquals(main.getString(R.string.send_process_success), main.findViewById<android.widget.TextView>(R.id.snackbar_text).text.toString())
    }

    @Test
    fun aParcelWithMoreThanAFrameHoldsHandsOverWhatFits() {
        val port = freePort()
        server = LbxStandIn(port).also { it.start() }
        val time = System.currentTimeMillis() / 1000 * 1000
        val (_, manager) = endSendProcess(port, time = time) { manager, id ->
            for (i in 1..70) manager.addParcelGps(ParcelGps(time + i * 100, id, 52.0, 21.0))
            for (i in 1..3) manager.addParcelComment(ParcelComment(0, time + i * 100, id, "x".repeat(400)))
        }
        val received = server!!.received
        // one frame holds 65 fixes and comments up to 960 bytes of text
        assertEquals(65, received.count { it.startsWith("gps ") })
        assertEquals(3, received.count { it.startsWith("comment ") })
        assertEquals(listOf("Leki"), manager.getParcelsSent(false).map { it.name })
    }

    @Test
    fun aSilentServerEndsInFailureWithTheErrorSnackbarAndKeepsTheParcelsToSendAgain() {
        // Bound on loopback but never read from or answered, so the exchange gets no reply. The
        // process must stay active and no parcel may be marked sent.
        silent = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        val (main, manager) = endSendProcess(silent!!.localPort)
        assertTrue(manager.isProcessActive(0))
        assertEquals(emptyList<String>(), manager.getParcelsSent(false).map { it.name })
        assertEquals(main.getString(R.string.error_sent_to_lbx), main.findViewById<android.widget.TextView>(R.id.snackbar_text).text.toString())
    }

    @Test
    fun anEmptySystemIdEndsInFailureWithTheLoaderHidden() {
        // An empty value is stored under `guid_9` before the run. The exchange must fail with the
        // error snackbar and leave no progress dialog showing.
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
        var sentDate: List<Int>? = null
        var expectedDate: List<Int>? = null
        // A minimal server. It reads the first frame and records the date in it, then answers with
        // an end frame whose checksum is off by one. It waits up to 20 s for the frame to be sent
        // again and answers that correctly.
        val server = Thread {
            val packet = java.net.DatagramPacket(ByteArray(2048), 2048)
            // Each reply is five bytes, and the last byte is the checksum passed in.
            fun end(sum: Int) = byteArrayOf(0x01, 0x85.toByte(), 0x00, 0x05, sum.toByte())
            socket.receive(packet)
            // the frame carries today's date after its 0x0f 0x09 0x10 option and the time zone
            val at = (0 until packet.length - 2).first { packet.data[it] == 0x0f.toByte() && packet.data[it + 1] == 0x09.toByte() && packet.data[it + 2] == 0x10.toByte() } + 7
            val today = java.util.Calendar.getInstance()
            // The year is read as two bytes, high byte first, then one byte each for month and
            // day.
            sentDate = listOf((packet.data[at].toInt() and 0xFF shl 8) + (packet.data[at + 1].toInt() and 0xFF), packet.data[at + 2].toInt(), packet.data[at + 3].toInt())
            // `Calendar.MONTH` is zero-based, hence the +1.
            expectedDate = listOf(today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH) + 1, today.get(java.util.Calendar.DAY_OF_MONTH))
            // Chosen so the five bytes sum to 0 modulo 256: 1+133+0+5 = 139, and -139 as a byte is
            // 117, giving 256. Using good+1 leaves a sum of 1, so the first reply is rejected.
            val good = -(0x01 + 0x85 + 0x05)
            socket.send(java.net.DatagramPacket(end(good + 1), 5, packet.socketAddress))
            // The timeout applies only to the second receive. The first blocks until the app's
            // frame arrives.
            socket.soTimeout = 20000
            socket.receive(packet)
            askedAgain = true
            socket.send(java.net.DatagramPacket(end(good), 5, packet.socketAddress))
        }.apply { isDaemon = true; start() }
        val (_, manager) = endSendProcess(socket.localPort)
        // `join(1000)` bounds the wait, and the flags are read only after the thread has had its
        // chance to set them.
        server.join(1000)
        assertTrue(askedAgain)
        assertEquals(expectedDate, sentDate)
        assertEquals(listOf("Leki"), manager.getParcelsSent(false).map { it.name })
    }
}
