/*
 * Can be called from any thread, because it posts the label change to the UI thread.
 */
package pridaza.fluce.ui

import android.widget.TextView

class LikeStateUpdater(val tweetActivity: TweetActivity) : (String, TextView) -> Unit {

    override fun invoke(state: String, textView: TextView) {
        tweetActivity.activity.runOnUiThread(LikeStateTextRunnable(this, state, textView))
    }
}
