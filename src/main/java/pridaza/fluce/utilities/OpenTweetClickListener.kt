/*
 * Click listener that starts TweetActivity for one tweet, passing its originalId and the whole
 * tweet as extras, then calls appendEnterTransition on the activity.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.content.Intent
import android.view.View

import pridaza.fluce.appendEnterTransition
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.ui.TweetActivity

class OpenTweetClickListener(private val activity: Activity,
                             private val tweet: FluceTweet):
        View.OnClickListener {

    override fun onClick(view: View) {
        val intent = Intent(activity, TweetActivity::class.java)
        // The keys "status" and "statusItem" must match those that TweetActivity reads.
        intent.putExtra("status", tweet.originalId)
        intent.putExtra("statusItem", tweet)
        activity.startActivity(intent)
        activity.appendEnterTransition()
    }
}
