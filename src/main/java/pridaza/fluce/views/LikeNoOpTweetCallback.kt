/*
 * Accepts a tweet and ignores it, doing nothing when invoked.
 */
package pridaza.fluce.views

import pridaza.fluce.items.FluceTweet

object LikeNoOpTweetCallback : (FluceTweet)->Unit {
    override fun invoke(tweet: FluceTweet) {

    }
}
