/*
 * Asks for confirmation before a tweet is deleted: a yes/no dialog is built on the activity, and
 * only its positive button hands the tweet's originalId to the supplied deletionCallback inside
 * Utils.doAsync.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import pridaza.fluce.R
import pridaza.fluce.items.FluceTweet
import org.jetbrains.anko.doAsync

internal class DeleteTweetAction(
        private val activity: Activity,
        private val deletionCallback: (Long) -> Unit,
        private val fluceTweet: FluceTweet,
        private val alert: AlertDialog) : (View) -> Unit {
    override fun invoke(it: View) {
            AlertDialog.Builder(activity)
                .setTitle(activity.resources.getString(R.string.confirm_delete_tweet_title))
                .setMessage(activity.resources.getString(R.string.confirm_delete_tweet))
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    Utils.doAsync {
                        deletionCallback(fluceTweet.originalId)
                    }
                }
                .setNegativeButton(android.R.string.no, null).show()
        // The menu dialog is dismissed right after the confirmation dialog is shown, so the
        // confirmation stays open on its own.
        alert.dismiss()
    }

}
