/*
 * Handles a first tweet lookup by showing the tweet, or finishing the activity on null. It then
 * fetches the same id from the cache again and sets up any result found, passing false.
 */
package pridaza.fluce.ui

import pridaza.fluce.Fluce
import pridaza.fluce.items.FluceTweet

internal class TweetLoader(private val activity: TweetActivity, private val tweetId: Long) : (FluceTweet?) -> Unit {
    override fun invoke(tweet: FluceTweet?) {
        if (tweet == null) {
            activity.finish()
        } else {
            activity.setupTweet(tweet)
        }

        Fluce.cache.getTweet(Fluce.accountHandler.currentAccount!!, tweetId, true, true) { fluceTweet ->
            if (fluceTweet != null) {
                activity.setupTweet(fluceTweet, false)
            }
        }
    }
}
