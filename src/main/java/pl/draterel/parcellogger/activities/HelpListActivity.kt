/*
 * Lists two help topics and opens HelpActivity for the one tapped, passing a shared title and an
 * HTML file name derived from the row position. Opening plays the show/hide animation, and leaving
 * through finish plays hold/close.
 */
package pl.draterel.parcellogger.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import pl.draterel.parcellogger.R

class HelpListActivity : AppCompatActivity() {
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.hold_activity, R.anim.close_activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_list)

        // The two row labels come from string resources, and their order fixes which file each row
        // opens.
        val adapter = ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, arrayOf<String>(getString(R.string.help1), getString(R.string.help2)))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val listView = findViewById<ListView>(R.id.listView_help_list)
        listView.adapter = adapter

        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val intent = Intent(applicationContext, HelpActivity::class.java)
                intent.putExtra("title", getString(R.string.help_title_main))
                // Positions start at zero while the files are numbered from one, so row 0 opens
                // "help1.html" and row 1 opens "help2.html".
                intent.putExtra("file", "help${position + 1}.html")
                startActivity(intent)
                overridePendingTransition(R.anim.show_activity, R.anim.hide_activity)
            }
        }

        val actionBar: ActionBar? = supportActionBar
        // The non-null assertion means this screen needs a theme that provides an action bar.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)

        // The screen title comes from the same resource that is passed as the title to each help
        // page.
        setTitle(R.string.help_title_main)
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
