/*
 * Shows the localized liked or like label for a given like state.
 */
package pridaza.fluce.utilities

import android.widget.TextView
import pridaza.fluce.R

/**
 * Sets the like text.
 */
internal class SetLikeTextRunnable(val outer: UpdateLikeStateAction, val state: String, val textView: TextView) : Runnable {
    override fun run() {
        // Any state other than these two strings leaves the text view's current text unchanged.
        when (state) {
            "LIKED" -> textView.text = outer.outer.activity.resources.getString(R.string.tweet_liked)
            "NOT_LIKED" -> textView.text = outer.outer.activity.resources.getString(R.string.tweet_like)
        }
    }
}
