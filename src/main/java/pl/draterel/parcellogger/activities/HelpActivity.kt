/*
 * Shows one HTML file from the app's assets in a WebView under a caller-supplied title. The Intent
 * extras "file" and "title" choose both. The action bar's up arrow closes the screen.
 */
package pl.draterel.parcellogger.activities

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import pl.draterel.parcellogger.R

/**
 * Shows the HTML asset named by the "file" extra under the "title" extra.
 */
class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra("title")
        findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/" + intent.getStringExtra("file"))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled above is delivered as this home id. Finishing closes this screen,
        // and any other item goes to the default handling.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
