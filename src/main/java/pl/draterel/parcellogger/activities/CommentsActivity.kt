/*
 * Shows the comments of one parcel in a list, taking the parcel id from the launching intent and
 * the comments from the shared ParcelManager.
 */
package pl.draterel.parcellogger.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import pl.draterel.parcellogger.R

import pl.draterel.parcellogger.adapters.CommentsAdapter
import pl.draterel.parcellogger.manager.ParcelManager

class CommentsActivity : AppCompatActivity() {
    override fun finish() {
        super.finish()
        // Overriding finish makes every exit, whether the up button or back, play the hold/close
        // animation.
        overridePendingTransition(R.anim.hold_activity, R.anim.close_activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.include_comments_list)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        // A missing "parcelId" extra falls back to 0, and that id is still looked up.
        val parcelId = intent.getIntExtra("parcelId", 0)
        val comments = ParcelManager.getInstance(this).getParcelComments(parcelId)
        val listView = findViewById<ListView>(R.id.listViewComments)
        listView.adapter = CommentsAdapter(comments)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
