package pridaza.fluce.ui

import android.widget.Toast
import pridaza.fluce.Fluce
import pridaza.fluce.R
import org.jetbrains.anko.AnkoAsyncContext
import twitter4j.TwitterException

/**
 * Deletes the shown tweet in the background; on success it leaves the home timeline, a toast
 * confirms and the screen closes. A failure only shows a toast.
 */
internal class TweetActivityDeleteTweet(val tweetActivity: TweetActivity): (AnkoAsyncContext<TweetActivity>) -> Unit {
    override fun invoke(caller: AnkoAsyncContext<TweetActivity>) {
        try {
            Fluce.accountHandler.currentAccount!!.twitter.destroyStatus(tweetActivity.fluceTweet!!.originalId)
            tweetActivity.runOnUiThread {
                Fluce.homeTimelineHandler.getHomeTimeline(Fluce.accountHandler.currentAccount!!).removeTweetEntry(tweetActivity.fluceTweet!!.id)
                Toast.makeText(tweetActivity, tweetActivity.getString(R.string.tweet_deleted), Toast.LENGTH_SHORT).show()
                tweetActivity.finish()
            }
        } catch (e: TwitterException) {
            tweetActivity.runOnUiThread {
                Toast.makeText(tweetActivity, tweetActivity.getString(R.string.tweet_deleted_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
