/*
 * Opens the composer to quote the tweet, passing the tweet as quote and a status URL built from
 * the original author's screen name and originalId; for example, abc and 42 give a path ending in
 * /abc/status/42.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View
import pridaza.fluce.appendEnterTransition
import java.io.Serializable

internal class TweetActivityQuoteClick(private val tweetSetup: TweetSetupRunnable): View.OnClickListener {

    override fun onClick(view: View) {
        tweetSetup.tweetActivity.activity.startActivity(Intent(tweetSetup.tweetActivity.activity, NewTweetActivity::class.java).putExtra("quote", tweetSetup.fluceTweet as Serializable).putExtra("url", "https://twitter.com/"+ tweetSetup.fluceTweet.originalUser.screenName +"/status/"+ tweetSetup.fluceTweet.originalId))
        appendEnterTransition(tweetSetup.tweetActivity.activity)
    }

}
