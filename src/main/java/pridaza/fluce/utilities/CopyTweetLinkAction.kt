/*
 * Copies a tweet's web link to the system clipboard on click, confirms with a toast and dismisses
 * the dialog, all on the calling thread.
 */
package pridaza.fluce.utilities

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.items.FluceTweet

internal class CopyTweetLinkAction(
        private val fluceTweet: FluceTweet,
        private val alert: AlertDialog) : (View) -> Unit {

    override fun invoke(it: View) {
        val clipData = ClipData.newPlainText("Copied", "https://twitter.com/" + fluceTweet.originalUser.screenName + "/status/" + fluceTweet.originalId)
        val cm = Fluce.fluce.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.primaryClip = clipData
        Toast.makeText(Fluce.fluce.applicationContext, Fluce.fluce.getText(R.string.copied), Toast.LENGTH_SHORT).show()
        alert.dismiss()
    }

}
