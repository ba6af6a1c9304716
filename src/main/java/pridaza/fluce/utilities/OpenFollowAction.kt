package pridaza.fluce.utilities

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import pridaza.fluce.items.FluceTweet

/**
 * Opens the follow-from-account panel for the [fluceTweet]'s original user and dismisses the [alert].
 */
internal class OpenFollowAction(val activity: Activity, val fluceTweet: FluceTweet, val alert: AlertDialog) : (View) -> Unit {
    /**
     * Uses the original user's screen name and id, so a retweet offers to follow its author rather than
     * the retweeter.
     */
    override fun invoke(v: View) {
        Utils.openFollowFromAccountPanel(
                activity, fluceTweet.originalUser.screenName, fluceTweet.originalUser.id)
        // The dialog closes only after the panel has been requested.
        alert.dismiss()
    }
}
