/*
 * Sets up crash reporting and app-wide state when the process starts, and logs when the app as a
 * whole moves between foreground and background. ACRA is configured in attachBaseContext, before
 * onCreate runs. onCreate then starts a new log, registers this object for activity lifecycle
 * callbacks, clamps a stored setting and obtains the parcel manager. The started and stopped
 * callbacks share one counter of visible activities.
 */
package pl.draterel.parcellogger

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import org.acra.ACRA
import org.acra.ReportField
import org.acra.ReportingInteractionMode
import org.acra.config.ACRAConfiguration
import org.acra.config.ConfigurationBuilder

import pl.draterel.parcellogger.common.MMLogManager
import pl.draterel.parcellogger.common.MMLogManager.writeLog
import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.manager.SettingManager

class ParcelLoggerApplication : Application(), Application.ActivityLifecycleCallbacks {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Crash reports carry only the listed fields, and the DIALOG mode asks the user before a
        // report is posted to the form URI.
        val config: ACRAConfiguration = ConfigurationBuilder(this)
                .setCustomReportContent(ReportField.APP_VERSION_NAME, ReportField.BUILD, ReportField.APP_VERSION_CODE, ReportField.PACKAGE_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.STACK_TRACE)
                .setReportingInteractionMode(ReportingInteractionMode.DIALOG)
                .setResDialogText(R.string.crash_toast_text)
                .setResDialogTitle(R.string.crash_dialog_title)
                .setResDialogTheme(R.style.Theme_AppCompat_Light_Dialog)
                .setFormUri("https://tools.developer.example/api/v/1/android/15/crash.json?name=developer.app")
                .build()

        // Initialising in attachBaseContext rather than onCreate lets crashes thrown during
        // onCreate be reported too.
        ACRA.init(this, config)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        // Counting started and stopped activities, not resumed and paused, keeps a move between
        // two activities of this app from logging a trip to the background, because the next
        // activity starts before the previous one stops.
        if (activeActivityCount == 0) {
            writeLog("Application go to foreground")
        }
        activeActivityCount++
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        activeActivityCount--
        if (activeActivityCount == 0) {
            writeLog("Application go to background")
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}

    override fun onCreate() {
        super.onCreate()
        MMLogManager.createNewLog(this)
        registerActivityLifecycleCallbacks(this)
        val settings = SettingManager.loadFromSharedPreferences(this)
        // A stored clearValue above 30, such as 45, is lowered to 30 with clearType set to 3 and
        // written back; a value of 30 or less is left alone.
        if (settings.clearValue > 30) {
            settings.clearValue = 30
            settings.clearType = 3
            settings.saveToSharedPreferences(this)
        }
        ParcelManager.getInstance(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        unregisterActivityLifecycleCallbacks(this)
    }

    companion object {
        private var activeActivityCount = 0
    }
}
