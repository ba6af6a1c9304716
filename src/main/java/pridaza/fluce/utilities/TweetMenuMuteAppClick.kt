/*
 * Mutes the tweet's source app for the current account, shows a short toast naming that source,
 * and closes the tweet menu.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Toast
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.items.FluceTweet

class TweetMenuMuteAppClick(private val fluceTweet: FluceTweet, private val activity: Activity, private val alert: AlertDialog) : (View) -> Unit {
    override fun invoke(it: View) {
        // currentAccount!! throws NullPointerException when currentAccount is null, before
        // anything is muted or shown.
        Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid).muteApp(fluceTweet)
        Toast.makeText(activity, activity.resources.getString(R.string.mute_created, fluceTweet.source), Toast.LENGTH_SHORT).show()
        alert.dismiss()
    }
}
