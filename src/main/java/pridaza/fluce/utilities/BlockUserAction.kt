/*
 * Blocks a tweet's original author when a view is clicked: inside Utils.doAsync it calls
 * createBlock on the current account's twitter client, then removes that user's tweets from the
 * account's home timeline, and reports success or the TwitterException message in a toast posted
 * through runOnUiThread.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Toast
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.items.FluceTweet
import org.jetbrains.anko.doAsync
import twitter4j.TwitterException

internal class BlockUserAction(
        private val fluceTweet: FluceTweet,
        private val activity: Activity,
        private val alert: AlertDialog) : (View) -> Unit {

    override fun invoke(it: View) {
        Utils.doAsync {
            try {
                Fluce.accountHandler.currentAccount!!.twitter.createBlock(fluceTweet.originalUser.id)
                // Reached only when createBlock did not throw, so a failed block leaves the
                // timeline as it was.
                Fluce.homeTimelineHandler.getHomeTimeline(Fluce.accountHandler.currentAccount!!).removeUserTweets(fluceTweet.originalUser.id)
                activity.runOnUiThread{
                    Toast.makeText(
                            activity,
                            activity.resources.getString(R.string.block_created, "@${fluceTweet.originalUser.screenName}"),
                            Toast.LENGTH_SHORT)
                            .show()
                }
            } catch (e: TwitterException) {
                // A failed block is reported to the user
                activity.runOnUiThread{
                    Toast.makeText(activity, e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Runs without waiting for the async work, so the dialog closes before the outcome is
        // known.
        alert.dismiss()
    }

}
