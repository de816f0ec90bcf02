/*
 * Extension properties on Activity that look up the activity_main views by id. Nothing is cached,
 * so each read of a property runs findViewById again on the activity's current view hierarchy.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import pl.draterel.parcellogger.R

// The views of layout activity_main, as the layout accessors that the code imports.
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * Callers use these like fields, but each read is a fresh hierarchy search, so code that reads one
 * many times may hold it in a local.
 */
val Activity.drawerLayout: DrawerLayout get() = findViewById(R.id.drawerLayout)
val Activity.navigationView: NavigationView get() = findViewById(R.id.navigationView)
val Activity.bottomNavigationView: BottomNavigationView get() = findViewById(R.id.bottomNavigationView)
val Activity.coordinatorView: View get() = findViewById(R.id.coordinatorView)
