/*
 * Shows the tweet that the current one replies to. When a tweet is given, it fills the reply
 * container with a quote view on the UI thread; a null tweet leaves the screen unchanged.
 */
package pridaza.fluce.ui

import android.view.View
import android.widget.LinearLayout
import pridaza.fluce.R
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.modules.Quote

internal class RepliedTweetHandler(private val activity: TweetActivity) : (FluceTweet?) -> Unit {
    override fun invoke(tweet: FluceTweet?) {
        if (tweet != null) {
            activity.runOnUiThread {
                activity.findViewById<LinearLayout>(R.id.tweet_reply_tweet).visibility = View.VISIBLE
                // Clearing first keeps a repeated call from stacking a second quote beside the old
                // one.
                activity.findViewById<LinearLayout>(R.id.tweet_reply_tweet).removeAllViews()

                activity.findViewById<LinearLayout>(R.id.tweet_reply_tweet).addView(
                        Quote.createView(tweet, activity.activity, true, true, false))
            }
        }
    }
}
