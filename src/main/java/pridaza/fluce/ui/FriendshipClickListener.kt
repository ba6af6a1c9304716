package pridaza.fluce.ui

import android.view.View
import android.widget.TextView

import pridaza.fluce.Fluce
import pridaza.fluce.R

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Listener for handling click on friendship button
 *
 * It updates the button right away and sends the friendship request asynchronously, based on the relationship before the click
 */
class FriendshipClickListener(private val setup: SetupUserRunnable) : View.OnClickListener {
    /**
     * The button is updated before the request is sent, and a failed request is rolled back in
     * the UI.
     */
    override fun onClick(view: View) {
        //Remember the relationship before the click for the task
        val currentRelationship = setup.activity.relationship!!
        val friendshipButton = setup.activity.findViewById<View>(R.id.profile_user_friendship) as TextView
        val previousText = friendshipButton.text

        //Handle the UI element
        when (currentRelationship) {
            "notfollowing" -> {
                // For a protected account the button reads as requested, yet the stored
                // relationship still becomes "following", so the next click sends
                // destroyFriendship.
                setup.activity.relationship = "following"
                //Adjust text of button manually, if target user had activated private tweets
                if (setup.fluceUser.isProtected)
                    (setup.activity.findViewById<View>(R.id.profile_user_friendship) as TextView).text = setup.activity.resources.getString(R.string.friendship_follow_requested)
                else
                    (setup.activity.findViewById<View>(R.id.profile_user_friendship) as TextView).text = setup.activity.resources.getString(R.string.friendship_following)
            }
            "following", "blocked" -> {
                // Both unfollowing and unblocking lead to "notfollowing", so the next click
                // follows.
                setup.activity.relationship = "notfollowing"
                (setup.activity.findViewById<View>(R.id.profile_user_friendship) as TextView).text = setup.activity.resources.getString(R.string.friendship_follow)
            }
        }

        //Handle the task
        setup.activity.doAsync {
            // On errors the previous relationship and button text are restored.
            try {
                // This switches on the value captured before the click, not the already changed
                // activity field.
                when (currentRelationship) {
                    "notfollowing" -> {
                        //Following
                        Fluce.accountHandler.currentAccount!!.twitter.createFriendship(setup.fluceUser.id)
                    }
                    "following" -> {
                        //Remove following
                        Fluce.accountHandler.currentAccount!!.twitter.destroyFriendship(setup.fluceUser.id)
                    }
                    "blocked" -> {
                        //Remove blocking
                        Fluce.accountHandler.currentAccount!!.twitter.destroyBlock(setup.fluceUser.id)
                    }
                }
            } catch (e: Exception) {
                uiThread {
                    setup.activity.relationship = currentRelationship
                    friendshipButton.text = previousText
                }
            }
        }
    }
}
