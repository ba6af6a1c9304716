/*
 * Opens the direct-message chat with the tweet's original user, then closes the tweet menu.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.ui.DirectMessageChatActivity
import java.io.Serializable

class TweetMenuMessageClick(private val activity: Activity, private val fluceTweet: FluceTweet, private val alert: AlertDialog) : (View) -> Unit {
    override fun invoke(it: View) {
        val intent = Intent(activity, DirectMessageChatActivity::class.java)
        // The user travels as a Serializable extra under "partner". The cast throws
        // ClassCastException if originalUser is not Serializable.
        intent.putExtra("partner", fluceTweet.originalUser as Serializable)
        activity.startActivity(intent)
        activity.appendEnterTransition()
        // Dismiss alert
        alert.dismiss()
    }
}
