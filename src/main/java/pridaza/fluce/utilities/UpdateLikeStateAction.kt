package pridaza.fluce.utilities

import android.widget.TextView

/**
 * Switches to the UI thread and changes the text in the like textView.
 */
internal class UpdateLikeStateAction(val outer: TweetMenuAccountsClick) : (String, TextView) -> Unit {
    override fun invoke(state: String, textView: TextView) {
        // Callers may run on a background thread, and the TextView may only be changed on the UI
        // thread.
        outer.activity.runOnUiThread(SetLikeTextRunnable(this, state, textView))
    }
}
