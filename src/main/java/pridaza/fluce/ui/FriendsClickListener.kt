/*
 * Opens UserListActivity for the shown user, with "action" set to "friends" and the user's id
 * under "userid", then calls appendEnterTransition on the profile activity.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View

import pridaza.fluce.appendEnterTransition

/**
 * Handles click on user's following user list
 */
class FriendsClickListener(private val setup: SetupUserRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        val friendsIntent = Intent(setup.activity.activity, UserListActivity::class.java)
        friendsIntent.putExtra("action", "friends")
        friendsIntent.putExtra("userid", setup.fluceUser.id)
        setup.activity.startActivity(friendsIntent)
        setup.activity.appendEnterTransition()
    }
}
