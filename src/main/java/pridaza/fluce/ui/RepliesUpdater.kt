/*
 * Shows or hides the extra section below a tweet on the UI thread, depending on whether the reply
 * timeline holds any tweets. When replies exist and the tweetRepliesSeparator setting is true, it
 * also shows a header naming the original author, passing for example "@name" into the
 * tweet_replies_to string.
 */
package pridaza.fluce.ui

import android.view.View
import android.widget.LinearLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.customizableUserinterface.CustomizableTextView

internal class RepliesUpdater(private val activity: TweetActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            // The reply timeline view must already be set when this runs.
            val replyTimelineView = activity.replyTimelineView!!
            if (replyTimelineView.statusTimelineAdapter.tweetList.isNotEmpty()) {
                activity.findViewById<CustomizableLinearLayout>(R.id.tweet_view_extra).visibility =
                        View.VISIBLE

                if (Fluce.settings.settings["tweetRepliesSeparator"]!!.value as Boolean) {
                    activity.findViewById<LinearLayout>(R.id.tweet_replies_to).visibility = View.VISIBLE
                    activity.findViewById<CustomizableTextView>(R.id.tweet_replies_to_message)
                            .text = activity.getString(
                            R.string.tweet_replies_to, "@${activity.fluceTweet!!.originalUser.screenName}")
                }
            } else {
                // Only the extra section is hidden here; the separator row keeps whatever
                // visibility it had.
                activity.findViewById<CustomizableLinearLayout>(R.id.tweet_view_extra).visibility = View.GONE
            }
        }
    }
}
