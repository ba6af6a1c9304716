/*
 * Fetches one page of a user's favorites through the account's Twitter client as an Anko async
 * task. Each status becomes a FluceTweet, which is stored in Fluce.cache for that account, and the
 * list is handed to onFinish.
 */
package pridaza.fluce.views

import pridaza.fluce.Fluce
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.items.FluceTweet
import org.jetbrains.anko.AnkoAsyncContext
import twitter4j.Paging

internal class LikeTimelineLoader(private val fluceOauthAccount: FluceOauthAccount, private val userid: String, private val page: Int, private val count: Int, private val onFinish: (tweets: ArrayList<FluceTweet>?) -> Unit) : (AnkoAsyncContext<StatusTimelineView>) -> Unit {
	override fun invoke(asyncContext: AnkoAsyncContext<StatusTimelineView>) {
		try {
			val tweets = fluceOauthAccount.twitter.getFavorites(userid.toLong(), Paging(page, count, 1)).map { status ->
				val tweet = FluceTweet().createFromStatus(status)
				Fluce.cache.addTweet(fluceOauthAccount, tweet)
				tweet
			}
			val tweetList = ArrayList<FluceTweet>(tweets)
			onFinish(tweetList)
		} catch (e: Exception) {
			// Any failure, including a userid that toLong cannot parse, is reported as null rather
			// than thrown.
			onFinish(null)
		}
	}
}
