/*
 * Starts a like or unlike for one tweet. It reports the expected new state through the callback
 * right away, runs the request in the background through FavoriteToggleTask, and returns that
 * task's Future so a caller can cancel it.
 */
package pridaza.fluce.ui

import pridaza.fluce.app.FluceOauthAccount
import java.util.concurrent.Future
import org.jetbrains.anko.doAsync

class FavoriteToggler(val tweetActivity: TweetActivity) : (Long,
        FluceOauthAccount,
        String,
        (String) -> Unit) -> Future<Unit> {

    override fun invoke(id: Long,
                        oauthAccount: FluceOauthAccount,
                        state: String,
                        callback: (String) -> Unit): Future<Unit> {
        // Any state other than the two known strings also maps to "NOT_LIKED".
        var newAction = "NOT_LIKED"

        when (state) {
            "NOT_LIKED" -> newAction = "LIKED"
            "LIKED" -> newAction = "NOT_LIKED"
        }
        // The UI is updated optimistically before the request; a failed request reverts it.
        callback(newAction)
        return tweetActivity.doAsync(task = FavoriteToggleTask(state, oauthAccount, id, callback, newAction))
    }
}
