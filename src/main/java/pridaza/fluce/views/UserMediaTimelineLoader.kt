/*
 * Fetches one page of a user's timeline and keeps only tweets that carry media. Retweets are
 * dropped unless includeRetweets is set. Kept tweets are cached and passed to onFinish, which gets
 * null if the request or a conversion throws.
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
 * Loads a page of the media timeline for a specific user
 */
class UserMediaTimelineLoader(private val fluceOauthAccount: FluceOauthAccount,
                              private val screenName: String,
                              private val page: Int,
                              private val count: Int,
                              private val includeRetweets: Boolean,
                              private val onFinish: (ArrayList<FluceTweet>?) -> Unit
) : (AnkoAsyncContext<StatusTimelineView>) -> Unit {
    override fun invoke(view: AnkoAsyncContext<StatusTimelineView>) {
        // Paging(page, count) selects a slice of the timeline; for example, page 2 with count 20
        // asks for statuses 21 to 40.
        try {
            //Load media timeline
            val mediaTimeline: ResponseList<Status> = fluceOauthAccount.twitter.getUserTimeline(screenName, Paging(page, count))


            val tweets = ArrayList<FluceTweet>()

            for (status in mediaTimeline) {
                val tweet = FluceTweet().createFromStatus(status = status)
                // Filtering happens after the fetch, so a page can yield fewer than count tweets,
                // even none. A retweet with media passes only when includeRetweets is true, and a
                // tweet without media never passes.
                if (tweet.mediaEntities.isNotEmpty() && (!tweet.isRetweet || includeRetweets)) {
                    Fluce.cache.addTweet(fluceOauthAccount, tweet)
                    tweets.add(tweet)
                }
            }

            // An empty list means the page held no matching tweets; null is kept for failure.
            onFinish.invoke(tweets)
        } catch (exception: Exception) {
            onFinish.invoke(null)
        }
    }
}
