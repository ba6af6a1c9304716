/*
 * Background task that estimates when the chat partner was last active and shows it in the
 * toolbar. It fetches the partner's newest tweet and up to 50 liked tweets, adds the partner's
 * messages from the given list, and formats the age of the newest timestamp. All view changes go
 * through runOnUiThread. When there is no data, or on any exception, the label is hidden and
 * lastSeen is cleared.
 */
package pridaza.fluce.ui

import android.view.View
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceDirectMessage
import org.jetbrains.anko.AnkoAsyncContext
import twitter4j.Paging

internal class LastSeenLoader(
    private val activity: DirectMessageChatActivity,
    private val messages: ArrayList<FluceDirectMessage>
) : (AnkoAsyncContext<DirectMessageChatActivity>) -> Unit {
    override fun invoke(p: AnkoAsyncContext<DirectMessageChatActivity>) {
        try {
            // Paging(1, 1) asks for only the newest tweet.
            val userTimeline = Fluce.accountHandler.currentAccount!!.twitter.getUserTimeline(activity.partner!!.id, Paging(1, 1))
            val favorites = Fluce.accountHandler.currentAccount!!.twitter.getFavorites(activity.partner!!.id, Paging(1, 50))

            if (userTimeline.isEmpty() && (favorites.isEmpty() && messages.isEmpty())) {
                activity.runOnUiThread({
                    activity.findViewById<CustomizableTextView>(R.id.chat_toolbar_last_seen).visibility = View.GONE
                    activity.lastSeen = ""
                })
            } else {
                // Latest activity of the partner: last tweet, then newer likes and newer own messages
                var latest: Long? = null

                if (userTimeline.isNotEmpty()) {
                    latest = userTimeline[0].createdAt.time
                }

                // createdAt here is when the liked tweet was posted, not when it was liked.
                for (favorite in favorites) {
                    if (latest == null || favorite.createdAt.time > latest) {
                        latest = favorite.createdAt.time
                    }
                }

                for (message in messages) {
                    // Only messages sent by the partner count toward the timestamp.
                    if ((latest == null || message.created.time > latest) && message.senderUserId == activity.partner!!.id) {
                        latest = message.created.time
                    }
                }

                val currentTime = System.currentTimeMillis()

                val timediff = ((currentTime - latest!!) / 1000).toDouble()

                activity.runOnUiThread({
                    activity.findViewById<CustomizableTextView>(R.id.chat_toolbar_last_seen).visibility = View.VISIBLE
                    activity.lastSeen = activity.formatString(timediff)
                    activity.findViewById<CustomizableTextView>(R.id.chat_toolbar_last_seen).text = activity.lastSeen
                })
            }
        } catch (e: Exception) {
            activity.runOnUiThread({
                activity.findViewById<CustomizableTextView>(R.id.chat_toolbar_last_seen).visibility = View.GONE
                activity.lastSeen = ""
            })
        }
    }
}
