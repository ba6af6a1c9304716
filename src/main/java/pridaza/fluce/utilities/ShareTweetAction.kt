/*
 * Shares a tweet's link through an ACTION_SEND intent of type text/plain started on the activity,
 * then dismisses the dialog.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import pridaza.fluce.items.FluceTweet

internal class ShareTweetAction(
        private val fluceTweet: FluceTweet,
        private val activity: Activity,
        private val alert: AlertDialog) : (View) -> Unit {

    override fun invoke(it: View) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                "https://twitter.com/" + fluceTweet.originalUser.screenName + "/status/" + fluceTweet.originalId)
        sendIntent.type = "text/plain"
        activity.startActivity(sendIntent)
        alert.dismiss()
    }

}
