/*
 * Opens the composer with the shown tweet passed as reply, then applies the enter transition after
 * starting the activity.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View
import pridaza.fluce.appendEnterTransition
import java.io.Serializable

internal class TweetActivityReplyClick(private val tweetSetup: TweetSetupRunnable): View.OnClickListener {

    override fun onClick(view: View) {
        tweetSetup.tweetActivity.activity.startActivity(Intent(tweetSetup.tweetActivity.activity, NewTweetActivity::class.java).putExtra("reply", tweetSetup.fluceTweet as Serializable))
        appendEnterTransition(tweetSetup.tweetActivity.activity)
    }

}
