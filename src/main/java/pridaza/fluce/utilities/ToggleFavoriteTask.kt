package pridaza.fluce.utilities

import pridaza.fluce.app.FluceOauthAccount
import org.jetbrains.anko.AnkoAsyncContext
import twitter4j.TwitterException

/**
 * [state] is the state before the toggle and picks the request; [newAction] is the state reported
 * once the request succeeds.
 */
internal class ToggleFavoriteTask(val state: String, val oauthAccount: FluceOauthAccount, val id: Long, val callback: (String) -> Unit, val newAction: String) : (AnkoAsyncContext<Utils>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<Utils>) {
        try {
            when (state) {
                "NOT_LIKED" -> oauthAccount.twitter.createFavorite(id)
                "LIKED" -> oauthAccount.twitter.destroyFavorite(id)
            }
            // Runs on the background thread. On a TwitterException the callback is invoked
            // with the earlier state instead, so it is restored.
            callback.invoke(newAction)
        } catch (ignored: TwitterException) {
            callback.invoke(state)
        }
    }
}
