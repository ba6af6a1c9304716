package pridaza.fluce.ui

import pridaza.fluce.app.FluceOauthAccount
import org.jetbrains.anko.AnkoAsyncContext
import twitter4j.TwitterException

class FavoriteToggleTask(
        val state: String,
        val oauthAccount: FluceOauthAccount,
        val id: Long,
        val callback: (String) -> Unit,
        val newAction: String) : (AnkoAsyncContext<TweetActivity>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<TweetActivity>) {
        try {
            // Any state other than the two literals makes no request but still reports success.
            when (state) {
                "NOT_LIKED" -> oauthAccount.twitter.createFavorite(id)
                "LIKED" -> oauthAccount.twitter.destroyFavorite(id)
            }
            // Reached only if the request succeeded; on a TwitterException the callback gets the
            // earlier state back.
            callback(newAction)
        } catch (e: TwitterException) { callback(state) }
    }
}
