/*
 * Unmutes the tweet's original user for the current account, confirms with a short toast, and
 * closes the tweet menu.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Toast
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.items.FluceTweet

class TweetMenuUnmuteUserClick(private val fluceTweet: FluceTweet, private val activity: Activity, private val alert: AlertDialog) : (View) -> Unit {
    override fun invoke(it: View) {
        Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid).unmuteUser(fluceTweet.originalUser)
        // The toast names the user with a leading "@". For example, screenName "abc" is shown as
        // "@abc".
        Toast.makeText(activity, activity.resources.getString(R.string.mute_destroyed, "@" + fluceTweet.originalUser.screenName), Toast.LENGTH_SHORT).show()
        alert.dismiss()
    }
}
