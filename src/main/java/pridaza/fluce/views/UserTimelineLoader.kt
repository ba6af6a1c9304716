/*
 * Runs as an Anko async task that reads one page of a user's timeline with the account's Twitter
 * client, parsing userid as a Long. Every status is converted to a FluceTweet and added to
 * Fluce.cache under the account before being collected. The finished list, possibly empty, goes to
 * onFinish.
 */
package pridaza.fluce.views

import pridaza.fluce.Fluce
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.items.FluceTweet

import java.util.ArrayList

import org.jetbrains.anko.AnkoAsyncContext

import twitter4j.Paging
import twitter4j.ResponseList
import twitter4j.Status

/**
 * Loads a page of the timeline for a specific user
 */
class UserTimelineLoader(private val fluceOauthAccount: FluceOauthAccount,
                         private val userid: String,
                         private val page: Int,
                         private val count: Int,
                         private val onFinish: (ArrayList<FluceTweet>?)->Unit
) : (AnkoAsyncContext<StatusTimelineView>) -> Unit {
    override fun invoke(view: AnkoAsyncContext<StatusTimelineView>) {
        try {
            //Load user timeline
            val mediaTimeline: ResponseList<Status> = fluceOauthAccount.twitter.getUserTimeline(userid.toLong(), Paging(page, count, 1))


            val tweets = ArrayList<FluceTweet>()

            for (status in mediaTimeline) {
                val tweet = FluceTweet().createFromStatus(status = status)
                Fluce.cache.addTweet(fluceOauthAccount, tweet)
                tweets.add(tweet)
            }

            onFinish.invoke(tweets)
        } catch (exception: Exception) {
            // Because onFinish is called inside the try block, an exception it throws also lands
            // here, and onFinish then runs again with null.
            onFinish.invoke(null)
        }
    }
}
