/*
 * Shows a splash layout and, after 1.5 s, opens the next screen based on a license check:
 * MainActivity when the check yields 1, StartActivity otherwise. The check reads the "license"
 * shared preferences together with a License object built from the application context. The
 * delayed post lives on splashHandler, which both finish and onDestroy clear, so a pending
 * navigation is dropped if the activity ends before the delay passes.
 */
package pl.draterel.parcellogger.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import pl.draterel.parcellogger.R
import pl.draterel.parcellogger.model.License

class SplashActivity : AppCompatActivity() {
    private val splashHandler: Handler = Handler()

    override fun finish() {
        super.finish()
        splashHandler.removeCallbacksAndMessages(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        if ("1.1.2".contains("b")) {
            findViewById<TextView>(R.id.textViewDev).visibility =
                View.VISIBLE
        }
        splashHandler.postDelayed({
            // 1: valid license, -1: expired, -3: no product code, 0: otherwise
            var status = 0
            val license = License(applicationContext)
            val sharedPreferences = license.appContext.getSharedPreferences("license", 0)
            // Without a stored key, status stays 0 and the user is sent to StartActivity.
            if (sharedPreferences.contains("key")) {
                val systemId = sharedPreferences.getString("systemId", "")
                val expiryDate: Long = license.expiryDate
                // The expiry is compared in seconds against the clock, and a value of 0 or less
                // means no expiry. A positive expiry already below the current seconds gives -1.
                if (expiryDate > 0 && expiryDate < System.currentTimeMillis() / 1000) {
                    status = -1
                } else {
                    val productCode = license.productCode
                    // The product code must be non-null and must not be the literal text "null".
                    if (productCode != null && productCode.compareTo("null") != 0) {
                        // A license that is not activated also needs its deviceId to equal the
                        // stored systemId. An activated one needs only the owner match.
                        if (!license.activated) {
                            // The !! operators throw if owner, deviceId or the stored systemId is
                            // null, and that stops the posted runnable.
                            val owner = license.owner!!
                            if (owner.compareTo("android_lb523") == 0) {
                                val deviceId = license.deviceId!!
                                if (deviceId.compareTo(systemId!!) == 0) {
                                    status = 1
                                }
                            }
                        } else {
                            val owner2 = license.owner!!
                            if (owner2.compareTo("android_lb523") == 0) {
                                status = 1
                            }
                        }
                    } else {
                        status = -3
                    }
                }
            }
            startActivity(Intent(this@SplashActivity, if (status == 1) MainActivity::class.java else StartActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        }, 1500)
    }

    override fun onDestroy() {
        super.onDestroy()
        splashHandler.removeCallbacksAndMessages(null)
    }
}
