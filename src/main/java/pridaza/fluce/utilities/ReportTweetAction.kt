/*
 * Opens a report form for a tweet by passing a prebuilt URL to Utils.openUrl, then dismisses the
 * dialog.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import pridaza.fluce.items.FluceTweet

internal class ReportTweetAction(
        private val fluceTweet: FluceTweet,
        private val authUserid: String,
        private val activity: Activity,
        private val alert: AlertDialog) : (View) -> Unit {

    override fun invoke(it: View) {
        // Only reported_tweet_id, reported_user_id and reporter_user_id change per call; the other
        // query parameters, including lang=de and is_media=true, are fixed strings, and the ids
        // are inserted without further encoding.
        Utils.openUrl(activity, "https://twitter.com/i/safety/report_story?" +
                "client_location=permalink%3Apermalink%3Atweet" +
                "&client_referer=%2F" +
                "&is_media=true" +
                "&is_promoted=false" +
                "&lang=de" +
                "&next_view=report_story_start" +
                "&reported_tweet_id=${fluceTweet.originalId}" +
                "&reported_user_id=${fluceTweet.originalUser.id}" +
                "&reporter_user_id=$authUserid" +
                "&source=reporttweet")
        alert.dismiss()
    }

}
