/*
 * Blocks the original author of the shown tweet for the current account in the background. It then
 * drops that author's tweets from the home timeline and reports the outcome by toast on the UI
 * thread.
 */
package pridaza.fluce.ui

import android.widget.Toast
import pridaza.fluce.Fluce
import org.jetbrains.anko.AnkoAsyncContext
import twitter4j.TwitterException

internal class TweetActivityBlockUser(val tweetActivity: TweetActivity): (AnkoAsyncContext<TweetActivity>) -> Unit {
    override fun invoke(caller: AnkoAsyncContext<TweetActivity>) {
        try {
            val twitter = Fluce.accountHandler.currentAccount!!.twitter
            // If this throws, the timeline cleanup below is skipped.
            twitter.createBlock(tweetActivity.fluceTweet!!.originalUser.id)

            Fluce.homeTimelineHandler.getHomeTimeline(Fluce.accountHandler.currentAccount!!).removeUserTweets(tweetActivity.fluceTweet!!.originalUser.id)
            tweetActivity.activity.runOnUiThread(TweetActivityBlockUserToast(this))
        }catch(e: TwitterException) {
            tweetActivity.activity.runOnUiThread {
                // Falls back to toString when the exception carries no message.
                Toast.makeText(tweetActivity.activity, e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
