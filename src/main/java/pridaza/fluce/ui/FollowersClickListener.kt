/*
 * Opens UserListActivity for the shown user, with "action" set to "followers" and the user's id
 * under "userid", then calls appendEnterTransition on the profile activity.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View

import pridaza.fluce.appendEnterTransition

/**
 * Handles click on user's follower list
 */
class FollowersClickListener(private val setup: SetupUserRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        val followersIntent = Intent(setup.activity.activity, UserListActivity::class.java)
        followersIntent.putExtra("action", "followers")
        followersIntent.putExtra("userid", setup.fluceUser.id)
        setup.activity.startActivity(followersIntent)
        setup.activity.appendEnterTransition()
    }
}
