/*
 * Click handler that opens settings on the owning fragment's activity, cast to MainActivity.
 */
package unnamed

import android.view.View
import pl.draterel.parcellogger.activities.MainActivity

class MainActivityClickListener(
    val owner: SendParcelFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        (owner.activity as MainActivity).showSettings()
    }
}
