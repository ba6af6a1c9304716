/*
 * Runs a search query with the account's client and turns each returned status into a FluceTweet.
 * Only tweets that byPass approves are kept, and each kept tweet is cached. onFinish gets the kept
 * list, or null if anything throws.
 */
package pridaza.fluce.views

import pridaza.fluce.Fluce
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.items.FluceTweet

import java.util.ArrayList

import org.jetbrains.anko.AnkoAsyncContext

import twitter4j.Query

/**
 * Loads the tweets matching a search query
 */
class QueryTimelineLoader(private val queryParameters: String,
                          private val count: Int,
                          private val fluceOauthAccount: FluceOauthAccount,
                          private val byPass: (FluceTweet, ((Boolean) -> Unit)) -> Unit,
                          private val onFinish: ((ArrayList<FluceTweet>?) -> Unit)) : (AnkoAsyncContext<StatusTimelineView>) -> Unit {
    override fun invoke(view: AnkoAsyncContext<StatusTimelineView>) {
        try {
            //Run search query
            val query = Query(queryParameters)
            // count caps how many results the single search request returns.
            query.count = count
            val list = fluceOauthAccount.twitter.search(query)

            val tweets = ArrayList<FluceTweet>()

            for (status in list.tweets) {
                val tweet = FluceTweet().createFromStatus(status = status)
                // byPass answers through a callback. Only tweets approved before the loop ends are
                // in the list when onFinish runs right after it.
                byPass.invoke(tweet) {
                    if (it) {
                        Fluce.cache.addTweet(fluceOauthAccount, tweet)
                        tweets.add(tweet)
                    }
                }


            }

            onFinish.invoke(tweets)
        } catch (exception: Exception) {
            // null, unlike an empty list, tells onFinish that the search failed.
            onFinish.invoke(null)
        }
    }
}
