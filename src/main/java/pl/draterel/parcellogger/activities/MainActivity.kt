/*
 * Runs the app's main screen, with a side drawer and a bottom bar that swap Send, Receive, Parcels
 * and Settings fragments into one container. Discovered devices arrive through onDevicesFound and
 * are stored in devices, so fragments created later get them and the current Send or Receive
 * fragment is refreshed in place. The drawer also opens other activities and can zip the files in
 * the Logs folder and share them by email. onCreate deletes old log and temp files, turns
 * Bluetooth on, sets up the inherited scan and adapter fields and starts an initial step in a
 * coroutine.
 */
package pl.draterel.parcellogger.activities

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.android.material.navigation.NavigationView
import android.view.View
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.launch
import pl.draterel.parcellogger.R
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import pl.draterel.parcellogger.common.Utils
import pl.draterel.parcellogger.fragment.ParcelsFragment
import pl.draterel.parcellogger.fragment.ReceiveFragment
import pl.draterel.parcellogger.fragment.SendFragment
import pl.draterel.parcellogger.fragment.SettingsFragment
import pl.draterel.parcellogger.manager.ParcelManager
import pl.draterel.parcellogger.model.LBDevice
import pl.draterel.parcellogger.showSnackBarWithAction
import unnamed.BleScanCallback
import unnamed.InitialStepTask

/**
 * Drawer clicks reach this class through the NavigationView listener interface it implements,
 * which is registered in onCreate.
 */
class MainActivity : BaseMainActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Every branch except the two early returns in the share branch falls through to the shared
     * drawer close at the end, and the method always returns true.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_status -> {
                openStatus()
            }
            R.id.nav_send -> {
                openSend()
            }
            R.id.nav_receive -> {
                openReceive()
            }
            R.id.nav_parcels -> {
                // Moves the bottom bar highlight to match before the fragment is swapped in with
                // the left-to-right animation.
                bottomNavigationView.selectedItemId = R.id.navigation_parcels
                switchFragment(ParcelsFragment(), false)
            }
            R.id.nav_contact -> {
                val intent = Intent(this@MainActivity, ContactActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_from_right, R.anim.to_left)
            }
            R.id.nav_settings -> {
                openSettings()
            }
            R.id.nav_share -> {
                // Share flow: list the files in Logs, write them into temp/logs.zip, wrap the zip
                // in a content URI and hand it to an email-type send intent.
                val items = ArrayList<Uri>()
                val zipFile = File(
                    this@MainActivity.filesDir.toString() + "/temp", "logs.zip"
                )
                val parentDir = File(
                    this@MainActivity.filesDir.toString() + "/Logs"
                )


                val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                // The message/rfc822 type limits the chooser to apps that handle email.
                shareIntent.type = "message/rfc822"
                shareIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf("developer@app.example")
                )
                shareIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "[${getString(R.string.app_name)}] logi"
                )


                // files stays null when Logs does not exist, and listFiles can also return null.
                // An existing but empty folder gives an empty array, not null, so it goes on to
                // build a zip with no entries.
                var files: Array<File>? = null
                if (parentDir.exists()) {
                    files = parentDir.listFiles()
                }

                if (files == null) {
                    Toast.makeText(this, getString(R.string.no_logs_to_share), Toast.LENGTH_SHORT).show()
                    drawerLayout.closeDrawer(GravityCompat.START)
                    return true
                }


                val filePaths = files.map {
                    it.absolutePath
                }.toTypedArray()
                val count = filePaths.size
                // Pack all log files into a single zip attachment
                try {
                    // Creates the temp folder if it is missing. An existing logs.zip is
                    // overwritten by the FileOutputStream.
                    zipFile.parentFile?.mkdirs()
                    val out = ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile)))
                    // One buffer is reused for every file, and each read fills at most 8096 bytes
                    // of it.
                    val data = ByteArray(8096)
                    for (i in 0 until count) {
                        val fi = FileInputStream(filePaths[i])
                        val origin = BufferedInputStream(fi, 8096)
                        // The entry name is the text after the last slash, so /…/Logs/a.txt is
                        // stored as a.txt and the zip has no folders.
                        val entry = ZipEntry(filePaths[i].substring(filePaths[i].lastIndexOf("/") + 1))
                        out.putNextEntry(entry)
                        var length = 0
                        // read returns the number of bytes it filled, or -1 at end of file. Only
                        // length bytes are written, because the last chunk is usually shorter than the
                        // buffer.
                        while (origin.read(data, 0, 8096).also { length = it } != -1) {
                            out.write(data, 0, length)
                        }
                        origin.close()
                    }
                    out.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, getString(R.string.error_share_logs), Toast.LENGTH_SHORT).show()
                    drawerLayout.closeDrawer(GravityCompat.START)
                    return true
                }

                // The zip sits in private storage, so the receiving app gets it as a FileProvider
                // content URI. The authority string has to match the provider declared for the
                // app.
                items.add(FileProvider.getUriForFile(this, "pl.draterel.parcel_logger.provider", zipFile))

                shareIntent.putParcelableArrayListExtra(
                    Intent.EXTRA_STREAM,
                    items
                )





                // If no app can handle the intent, nothing is started and the drawer still closes
                // below.
                if (shareIntent.resolveActivity(packageManager) != null) {
                    startActivity(shareIntent)
                }
            }
        }

        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Sets the exit animation after super.finish so this screen slides out to the right.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.no_anim, R.anim.slide_to_right)
    }

    /**
     * Keeps the latest list so openSend, openReceive and the bottom bar pass it to new fragments.
     * Only a current Send or Receive fragment is reloaded, and other fragments ignore the update.
     */
    override fun onDevicesFound(devices: ArrayList<LBDevice>) {
        this.devices = devices

        currentFragment?.also {
            if (it is SendFragment) {
                it.reloadData(devices)
            } else if (it is ReceiveFragment) {
                it.reloadData(devices)
            }
        }
    }

    /**
     * Stays null until the first onDevicesFound call, and newInstance receives that null in the
     * meantime.
     */
    private var devices: ArrayList<LBDevice>? = null

    private fun openStatus() {
        startActivity(Intent(this@MainActivity, StatusActivity::class.java))
        overridePendingTransition(R.anim.slide_from_right, R.anim.to_left)
    }



    /**
     * Called from the drawer and from the back-press snackbar. Both paths use the left-to-right
     * animation.
     */
    fun openReceive() {
        bottomNavigationView.selectedItemId = R.id.navigation_received
        switchFragment(ReceiveFragment.newInstance(devices), false)
    }

    fun openSend() {
        bottomNavigationView.selectedItemId = R.id.navigation_send
        switchFragment(SendFragment.newInstance(devices), false)
    }

    /**
     * Created when the activity object is constructed, before onCreate runs.
     */
    private val parcelManager = ParcelManager.getInstance(this)

    /**
     * Order matters: an open drawer is closed first. Next, an active process blocks leaving and
     * offers a snackbar to jump to its screen. Only when neither applies does the default back
     * behaviour run.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return
        }

        // Argument 0 is checked before 1, so if both report active, only the send snackbar is
        // shown.
        if (parcelManager.isProcessActive(0)) {
            showSnackBarWithAction(
                coordinatorView,
                getString(R.string.send_in_progress),
                getString(R.string.go),
                View.OnClickListener {
                openSend()
            })

            return
        } else if (parcelManager.isProcessActive(1)) {
            showSnackBarWithAction(
                coordinatorView,
                getString(R.string.receive_in_progress),
                getString(R.string.go),
                View.OnClickListener {
                openReceive()
            })

            return
        }
        super.onBackPressed()
    }

    /**
     * Set by switchFragment before its null check, so an unmatched bottom bar item leaves this
     * null.
     */
    var currentFragment: Fragment? = null

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)
        ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        ).apply {
            drawerLayout.addDrawerListener(this)
            syncState()
        }

        navigationView.setNavigationItemSelectedListener(this)

        // it.order picks the fragment and the title. Bottom bar switches pass true, so they use
        // the right-to-left animation set.
        bottomNavigationView.setOnNavigationItemSelectedListener {
            switchFragment(when (it.order) {
                0 -> {
                    setTitle(R.string.nav_parcelToReceive)
                    SendFragment.newInstance(devices)
                }
                1 -> {
                    setTitle(R.string.nav_send)
                    ReceiveFragment.newInstance(devices)
                }
                2 -> {
                    setTitle(R.string.nav_sendParcel)
                    ParcelsFragment()
                }
                3 -> {
                    setTitle(R.string.nav_settings)
                    SettingsFragment()
                }
                else -> null
            }, true)

            true
        }
        // Labels are shown on every item regardless of how many there are.
        bottomNavigationView.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED

        setTitle(R.string.nav_parcelToReceive)

        val parentDir = File(
            this@MainActivity.filesDir.toString() + "/Logs"
        )

        // Drop log files older than three days
        if (parentDir.exists()) {
            val files = parentDir.listFiles()

            files?.forEach {
                // Three days is 3*24*60*60*1000 = 259,200,000 ms, which still fits in an Int. A
                // file last modified exactly at the cutoff is also deleted.
                if (it.lastModified() <= System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000) {
                    it.delete()
                }
            }
        }

        val tempDir = File(
            this@MainActivity.filesDir.toString() + "/temp"
        )

        // Drop temporary files older than one day
        if (tempDir.exists()) {
            val files = tempDir.listFiles()

            files?.forEach {
                // One day is 86,400,000 ms, so a logs.zip from an earlier share is removed once it
                // is a day old.
                if (it.lastModified() <= System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
                    it.delete()
                }
            }
        }

        Utils.setBluetoothOnOff(this, true)

        scanCallback = BleScanCallback(this)

        // The manager is fetched only if the inherited field is empty, so the !! below relies on
        // this assignment or on an earlier one.
        if (bluetoothManager == null) {
            bluetoothManager =
                getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        }
        bluetoothAdapter = bluetoothManager!!.adapter

        // launch needs a CoroutineScope receiver, so this runs on the activity's own scope, and
        // onCreate returns without waiting for the task.
        launch {
            InitialStepTask(this@MainActivity).run()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Home finishes the activity, which plays the slide-out animation from finish. The status item
     * opens StatusActivity and still passes the item to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_status -> {
                openStatus()
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Checked on every resume, so the location request is shown again each time the screen returns
     * while the permission is missing. Activity.requestPermissions exists only from API 23, hence
     * the version guard. Request code 1 identifies the result.
     */
    override fun onResume() {
        super.onResume()
        if (!Utils.hasPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this@MainActivity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            }
        }
    }

    fun openSettings() {
        bottomNavigationView.selectedItemId = R.id.navigation_settings
        switchFragment(SettingsFragment(), false)
    }

    /**
     * Replaces whatever is in R.id.container, tagging the fragment with its simple class name.
     * Nothing is added to the back stack here.
     */
    @SuppressLint("CommitTransaction")
    private fun switchFragment(resultFragment: Fragment?, isRightToLeft: Boolean) {
        currentFragment = resultFragment
        resultFragment?.also {
            val fragmentManager = supportFragmentManager

            try {
                val transaction = fragmentManager.beginTransaction()
                if (isRightToLeft) {
                    transaction.setCustomAnimations(
                        android.R.anim.slide_in_left,
                        R.anim.to_right,
                        0,
                        0
                    )
                } else {
                    // false is used for drawer and programmatic navigation, and it slides the new
                    // fragment in from the right.
                    transaction.setCustomAnimations(
                        R.anim.slide_from_right,
                        R.anim.slide_to_left,
                        0,
                        0
                    )
                }

                transaction.replace(R.id.container, resultFragment, resultFragment::class.java.simpleName).commit()
            } catch (e: Exception) {
                // If building or committing the transaction throws, every back stack entry is
                // popped, one popBackStack call per entry counted beforehand.
                val numberOfEntries = fragmentManager.backStackEntryCount
                for (i in 0 until numberOfEntries) {
                    fragmentManager.popBackStack()
                }
            }
        }
    }

}
