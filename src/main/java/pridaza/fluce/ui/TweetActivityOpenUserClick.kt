/*
 * Opens the profile of the tweet's original author, passing its id as user and the whole user
 * object as userItem, then applies the enter transition after starting the activity.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View
import pridaza.fluce.appendEnterTransition
import java.io.Serializable

internal class TweetActivityOpenUserClick(private val tweetSetup: TweetSetupRunnable): View.OnClickListener {
    override fun onClick(view: View) {
        tweetSetup.tweetActivity.activity.startActivity(Intent(tweetSetup.tweetActivity.activity, UserProfileActivity::class.java).putExtra("user", tweetSetup.fluceTweet.originalUser.id).putExtra("userItem", tweetSetup.fluceTweet.originalUser as Serializable))
        appendEnterTransition(tweetSetup.tweetActivity.activity)
    }
}
