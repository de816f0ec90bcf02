/*
 * Builds a parcel report for the screens that extend this class, in one of two ways. sendReport
 * reads the parcel's comments from the ParcelManager it is given, adds the parcel's fields and the
 * optional readings, and hands the text to a share chooser. printReport does no formatting of its
 * own: it passes the repository, the parcel and the content root to PrintManager and asks it to
 * show the printer choice.
 */
package pl.draterel.parcellogger.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.manager.PrintManager
import pl.draterel.parcellogger.model.Data
import pl.draterel.parcellogger.model.Parcel
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Base of the two report screens (ParcelReportActivity, ReceiveParcelActivity): the report's send
 * and print.
 */
@SuppressLint("Registered")
open class ParcelActivity : BaseActivity() {

    /**
     * Sends the report as text through the apps that take it (e-mail): the parcel's data and its
     * readings, one line each.
     */
    @SuppressLint("SimpleDateFormat")
    fun sendReport(repository: ParcelManager, parcel: Parcel, readings: ArrayList<Data>?) {
        // One formatter serves the creation date and every reading. Without a Locale argument it
        // uses the device's default locale and time zone.
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")
        val text = StringBuilder()
        text.append(getString(R.string.sensor_number)).append(": ").append(parcel.deviceId).append('\n')
        text.append(getString(R.string.sensor_name)).append(": ").append(parcel.name).append('\n')
        text.append(getString(R.string.date_created)).append(": ").append(dateFormat.format(Date(parcel.createdAt))).append('\n')
        text.append(getString(R.string.alarm_temp_low)).append(": ").append(parcel.tempLow).append('\n')
        text.append(getString(R.string.alarm_temp_high)).append(": ").append(parcel.tempHigh).append('\n')
        // Each stored comment gets its own "comments" line, in the order getParcelComments returns
        // them. A parcel with no comments gets no such line.
        for (comment in repository.getParcelComments(parcel.id)) {
            text.append(getString(R.string.comments)).append(": ").append(comment.text).append('\n')
        }
        // Null readings add no reading lines, and the report is still sent with the header lines.
        readings?.forEach {
            // Reading timestamps are in seconds and Date takes milliseconds. A timestamp of 60
            // becomes 60000 ms. The L suffix makes the product a Long.
            text.append(dateFormat.format(Date(it.timestamp * 1000L))).append(' ').append(it.temperature)
            // Humidity is appended only when the reading has it, so a line holds either time and
            // temperature or time, temperature and humidity, all separated by spaces.
            if (it.hasHumidity) text.append(' ').append(it.humidity)
            text.append('\n')
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_title) + " " + parcel.name)
        intent.putExtra(Intent.EXTRA_TEXT, text.toString())
        // The chooser lets the user pick any app that takes ACTION_SEND with text/plain. The
        // subject is the report title followed by the parcel name.
        startActivity(Intent.createChooser(intent, getString(R.string.report_title)))
    }

    fun printReport(repository: ParcelManager, parcel: Parcel) {
        // android.R.id.content is the activity's content root. It goes to PrintManager along with
        // the repository and parcel before the printer choice is shown.
        PrintManager(this, findViewById<View>(android.R.id.content), repository, parcel).showChoosePrinter()
    }
}
