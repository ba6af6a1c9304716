/*
 * Looks up the relationship between the signed-in account and the profile's user, then updates the
 * profile screen to match. invoke runs the network lookup on whatever thread the Anko async
 * context calls it from, and posts every view and field change to the UI thread through
 * runOnUiThread. It sets the activity's relationship and isBlocked fields and retitles the block
 * menu item.
 */
package pridaza.fluce.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import pridaza.fluce.Fluce
import pridaza.fluce.R

import kotlin.jvm.functions.Function1

import org.jetbrains.anko.AnkoAsyncContext

/**
 * Fetches the friendship relationship between the authenticated user and the target user and setup the friendship button
 */
class FriendshipLoader(private val setup: SetupUserRunnable) : Function1<AnkoAsyncContext<UserProfileActivity>, Unit> {
    override fun invoke(ankoAsyncContext: AnkoAsyncContext<UserProfileActivity>) {
        try {
            // If there is no current account, or its userid is not numeric, this throws and the
            // catch below handles it, so the screen stays unchanged.
            val friendship = Fluce.accountHandler.currentAccount!!.twitter.showFriendship(Fluce.accountHandler.currentAccount!!.userid.toLong(), setup.fluceUser.id)

            setup.activity.runOnUiThread {
                //Show the friendship holder
                val progress = setup.activity.findViewById<View>(R.id.profile_user_friendship_holder) as LinearLayout
                progress.visibility = View.VISIBLE
                //Sync friendship button's text and status with current relationship
                if (friendship.isSourceFollowingTarget) {
                    (setup.activity.findViewById<View>(R.id.profile_user_friendship) as TextView).text = setup.activity.resources.getString(R.string.friendship_following)
                    setup.activity.relationship = "following"
                } else if (friendship.isSourceBlockingTarget) {
                    (setup.activity.findViewById<View>(R.id.profile_user_friendship) as TextView).text = setup.activity.resources.getString(R.string.friendship_blocked)
                    setup.activity.relationship = "blocked"
                } else {
                    (setup.activity.findViewById<View>(R.id.profile_user_friendship) as TextView).text = setup.activity.resources.getString(R.string.friendship_follow)
                    setup.activity.relationship = "notfollowing"
                }

                //Show the hint if target user is following source user
                if (friendship.isTargetFollowingSource) {
                    (setup.activity.findViewById<View>(R.id.profile_user_following_you) as TextView).visibility = View.VISIBLE
                }

                //Sync the joint status of blocked to parent activity
                setup.activity.isBlocked = friendship.isSourceBlockingTarget

                //Adjust text for blocking menu option
                if (friendship.isSourceBlockingTarget && setup.activity.accountMenu != null)
                    setup.activity.accountMenu!!.findItem(R.id.action_account_block).title = setup.activity.getString(R.string.account_unblock).replace("User", "@" + setup.fluceUser.screenName, false)
                else if (!friendship.isSourceBlockingTarget && setup.activity.accountMenu != null)
                    setup.activity.accountMenu!!.findItem(R.id.action_account_block).title = setup.activity.getString(R.string.account_block).replace("User", "@" + setup.fluceUser.screenName, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
