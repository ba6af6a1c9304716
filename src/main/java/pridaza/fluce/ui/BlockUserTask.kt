/*
 * Blocks the profile's user through the current account's twitter4j client, then removes that
 * user's tweets from the account's home timeline and shows the block in the profile's views. The
 * network call runs on whatever thread invokes the task, and view changes are posted with
 * runOnUiThread.
 */
package pridaza.fluce.ui

import android.widget.TextView
import android.widget.Toast
import pridaza.fluce.Fluce
import pridaza.fluce.R
import org.jetbrains.anko.AnkoAsyncContext
import twitter4j.TwitterException

class BlockUserTask(private val profile: UserProfileActivity) : (AnkoAsyncContext<UserProfileActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<UserProfileActivity>) {
        try {
            // The flag is set after the API call, so it only becomes true once the block succeeded.
            Fluce.accountHandler.currentAccount!!.twitter.createBlock(profile.fluceUser!!.id)
            profile.isBlocked = true
            Fluce.homeTimelineHandler.getHomeTimeline(Fluce.accountHandler.currentAccount!!).removeUserTweets(profile.fluceUser!!.id)

            profile.activity.runOnUiThread {
                Toast.makeText(profile.activity, profile.activity.resources.getString(R.string.block_created, '@' + profile.fluceUser!!.screenName), Toast.LENGTH_SHORT).show()
                (profile.findViewById(R.id.profile_user_friendship) as TextView).text = profile.resources.getString(R.string.friendship_blocked)
                profile.relationship = "blocked"
                // The menu may not be inflated yet. When it is, the block item's title becomes the
                // unblock text, with its literal "User" replaced by the @handle.
                if (profile.accountMenu != null)
                    profile.accountMenu!!.findItem(R.id.action_account_block).title = profile.getString(R.string.account_unblock).replace("User", '@' + profile.fluceUser!!.screenName)
            }
        } catch (e: TwitterException) {
            // On failure, isBlocked and the timeline stay as they were, and the toast shows the
            // exception message, or toString when the message is null.
            profile.activity.runOnUiThread {
                Toast.makeText(profile.activity, e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
            }
        }

    }
}
