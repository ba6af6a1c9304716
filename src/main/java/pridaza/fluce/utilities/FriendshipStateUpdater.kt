/*
 * Maps a friendship state string to its label text and writes it to the given TextView on the UI
 * thread.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.widget.TextView
import pridaza.fluce.R

class FriendshipStateUpdater(private val activity: Activity) : (String, TextView) -> Unit {
    override fun invoke(state: String, textView: TextView) {
        activity.runOnUiThread {
            // Any other state leaves the text unchanged. BLOCKED gets its own label, not the
            // follow label.
            when (state) {
                "FOLLOWING" -> textView.text = activity.getString(R.string.friendship_following)
                "BLOCKED" -> textView.text = activity.getString(R.string.friendship_blocked)
                "NOT_FOLLOWING" -> textView.text = activity.getString(R.string.friendship_follow)
            }
        }
    }
}
