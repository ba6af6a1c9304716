/*
 * Click listener that opens NewTweetActivity to quote a tweet, passing the tweet under "quote" and
 * its status URL under "url", then calls appendEnterTransition.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.content.Intent
import android.view.View

import pridaza.fluce.appendEnterTransition
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.ui.NewTweetActivity

class QuoteClickListener(private val activity: Activity, private val tweet: FluceTweet):
        View.OnClickListener {

    override fun onClick(view: View) {
        val intent = Intent(activity, NewTweetActivity::class.java)
        intent.putExtra("quote", tweet)
        // The URL is built from the original author's screenName and the originalId, not from the
        // outer tweet's fields.
        intent.putExtra("url", "https://twitter.com/${tweet.originalUser.screenName}/status/${tweet.originalId}")
        activity.startActivity(intent)
        activity.appendEnterTransition()
    }
}
