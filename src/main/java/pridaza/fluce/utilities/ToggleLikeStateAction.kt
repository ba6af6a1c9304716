package pridaza.fluce.utilities

import pridaza.fluce.app.FluceOauthAccount
import org.jetbrains.anko.doAsync
import java.util.concurrent.Future

/**
 * Passes the toggled [state] to the [callback], then likes or unlikes the tweet in the background.
 */
internal object ToggleLikeStateAction : (Long, FluceOauthAccount, String, (String) -> Unit) -> Future<Unit> {
    override fun invoke(id: Long, oauthAccount: FluceOauthAccount, state: String, callback: (String) -> Unit): Future<Unit> {
        // An unknown state is treated like "LIKED", so the toggle result is "NOT_LIKED".
        val newState = when (state) {
            "NOT_LIKED" -> "LIKED"
            "LIKED" -> "NOT_LIKED"
            else -> "NOT_LIKED"
        }
        // The UI shows the new state at once, before the request is sent.
        callback.invoke(newState)
        // The old [state] is passed so the task likes when it was "NOT_LIKED" and unlikes when it
        // was "LIKED".
        return Utils.doAsync(task = ToggleFavoriteTask(state, oauthAccount, id, callback, newState))
    }
}
