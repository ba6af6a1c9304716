/*
 * Sends a direct message to the given user on a background thread. The message is a link to the
 * activity's tweet, built from the original author's screen name and the original id. A Twitter
 * failure is logged and reported to the user by a short toast.
 */
package pridaza.fluce.ui

import pridaza.fluce.Fluce
import android.util.Log
import android.widget.Toast
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import twitter4j.TwitterException

class DirectMessageSender(private val activity: TweetActivity) : (Long) -> Unit {
    override fun invoke(userId: Long) {
        activity.doAsync {
            try {
                Fluce.accountHandler.currentAccount!!.twitter.sendDirectMessage(
                        userId,
                        "https://twitter.com/" +
                                "${activity.fluceTweet!!.originalUser.screenName}/status/${activity.fluceTweet!!.originalId}")
            } catch (e: TwitterException) {
                Log.e("DirectMessageSender", "Sending direct message failed", e)
                // The toast is posted back to the UI thread, with the activity as its context.
                uiThread { Toast.makeText(it, "Could not send direct message", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
