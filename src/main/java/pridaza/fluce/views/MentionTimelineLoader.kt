/*
 * Loads tweets addressed to a screen name by running a single Twitter search for to:screenName,
 * capped at count results, with no paging. Each found status becomes a FluceTweet cached for the
 * account, and the list goes to onFinish, or null on any exception.
 */
package pridaza.fluce.views

import pridaza.fluce.Fluce
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.items.FluceTweet
import org.jetbrains.anko.AnkoAsyncContext
import twitter4j.Query

internal class MentionTimelineLoader(private val screenName: String, private val count: Int, private val fluceOauthAccount: FluceOauthAccount, private val onFinish: (tweets: ArrayList<FluceTweet>?) -> Unit) : (AnkoAsyncContext<StatusTimelineView>) -> Unit {
	override fun invoke(asyncContext: AnkoAsyncContext<StatusTimelineView>) {
		try {
			val query = Query("to:$screenName")
			query.count = count
			val queryResult = fluceOauthAccount.twitter.search(query)
			val tweets = queryResult.tweets.map { status ->
				val tweet = FluceTweet().createFromStatus(status)
				Fluce.cache.addTweet(fluceOauthAccount, tweet)
				tweet
			}
			val tweetList = ArrayList<FluceTweet>(tweets)
			onFinish(tweetList)
		} catch (e: Exception) {
			onFinish(null)
		}
	}
}
