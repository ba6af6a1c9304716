/*
 * A tweet callback that does nothing with the tweet it receives.
 */
package pridaza.fluce.views

import pridaza.fluce.items.FluceTweet

/**
 * Ignore a tweet
 */
internal object QueryTimelineTweetIgnorer : ((FluceTweet) -> Unit) {
    override fun invoke(p1: FluceTweet) {

    }
}
