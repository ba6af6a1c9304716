/*
 * Sets a like label's text from a state string; any state other than "NOT_LIKED" or "LIKED" leaves
 * the text unchanged.
 */
package pridaza.fluce.ui

import android.widget.TextView
import pridaza.fluce.R

class LikeStateTextRunnable(val outer: LikeStateUpdater, val state: String, val textView: TextView) : Runnable {

    override fun run() {
        when (state) {
            "NOT_LIKED" -> textView.text = outer.tweetActivity.activity.resources.getString(R.string.tweet_like)
            "LIKED" -> textView.text = outer.tweetActivity.activity.resources.getString(R.string.tweet_liked)
        }
    }
}
