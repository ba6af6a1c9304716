/*
 * Mutes a tweet's original author in the mute center for the current account's userid, shows a
 * toast naming @screenName and dismisses the dialog, all on the calling thread.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Toast
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.items.FluceTweet

internal class MuteUserAction(
        private val fluceTweet: FluceTweet,
        private val activity: Activity,
        private val alert: AlertDialog) : (View) -> Unit {

    override fun invoke(it: View) {
        // Requires a current account; the !! throws if none is set.
        Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid).muteUser(fluceTweet.originalUser)
        Toast.makeText(activity, activity.resources.getString(R.string.mute_created, "@${fluceTweet.originalUser.screenName}"), Toast.LENGTH_SHORT).show()
        alert.dismiss()
    }

}
