package pridaza.fluce.utilities

import pridaza.fluce.app.FluceOauthAccount
import twitter4j.TwitterException
import java.util.concurrent.Future
import org.jetbrains.anko.doAsync

object FriendshipToggle : (Long, FluceOauthAccount, String, (String) -> Unit) -> Future<Unit> {
    override fun invoke(id: Long, oauthAccount: FluceOauthAccount, state: String, callback: (String) -> Unit): Future<Unit> {
        // Blocked and unknown states both map to not following, because a blocked user gets
        // unblocked rather than followed.
        val newValue = when (state) {
            "FOLLOWING" -> "NOT_FOLLOWING"
            "BLOCKED" -> "NOT_FOLLOWING"
            "NOT_FOLLOWING" -> "FOLLOWING"
            else -> "NOT_FOLLOWING"
        }
        // Show the new state right away
        callback(newValue)
        // The callback runs twice: once right away, and again after the request succeeds. If the
        // request fails, the callback reports the original state.
        return Utils.doAsync {
            try {
                // An unknown state sends no request, but the callback still reports not following.
                when (state) {
                    "FOLLOWING" -> oauthAccount.twitter.destroyFriendship(id)
                    "BLOCKED" -> oauthAccount.twitter.destroyBlock(id)
                    "NOT_FOLLOWING" -> oauthAccount.twitter.createFriendship(id)
                }
                // Update status
                callback(newValue)
            } catch (exception: TwitterException) {
                // Restore the original state
                callback(state)
            }
        }
    }
}
