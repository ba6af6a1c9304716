/*
 * Unblocks the profile's user through the current account's twitter4j client. On success it resets
 * the profile to a not-following state: the toast, friendship label, relationship string and block
 * menu item. View changes are posted with runOnUiThread, while the API call runs on the invoking
 * thread.
 */
package pridaza.fluce.ui

import android.widget.TextView
import android.widget.Toast
import pridaza.fluce.Fluce
import pridaza.fluce.R
import org.jetbrains.anko.AnkoAsyncContext
import twitter4j.TwitterException

class UnblockUserTask(private val profile: UserProfileActivity) : (AnkoAsyncContext<UserProfileActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<UserProfileActivity>) {
        try {
            // The flag is cleared only after the destroyBlock call has returned.
            Fluce.accountHandler.currentAccount!!.twitter.destroyBlock(profile.fluceUser!!.id)
            profile.isBlocked = false
            Fluce.homeTimelineHandler.getHomeTimeline(Fluce.accountHandler.currentAccount!!).removeUserTweets(profile.fluceUser!!.id)

            profile.activity.runOnUiThread {
                Toast.makeText(profile.activity, profile.activity.resources.getString(R.string.block_destroyed, '@' + profile.fluceUser!!.screenName), Toast.LENGTH_SHORT).show()
                (profile.findViewById(R.id.profile_user_friendship) as TextView).text = profile.resources.getString(R.string.friendship_follow)
                profile.relationship = "notfollowing"
                // When the menu exists, the item goes back to the block text, with its literal
                // "User" replaced by the @handle.
                if (profile.accountMenu != null)
                    profile.accountMenu!!.findItem(R.id.action_account_block).title = profile.getString(R.string.account_block).replace("User", '@' + profile.fluceUser!!.screenName)
            }
        } catch (e: TwitterException) {
            // On failure, isBlocked keeps its value and only the error message is shown in a
            // toast.
            profile.activity.runOnUiThread {
                Toast.makeText(profile.activity, e.message, Toast.LENGTH_SHORT).show()
            }
        }

    }
}
