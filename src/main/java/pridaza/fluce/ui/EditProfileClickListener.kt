/*
 * Opens EditProfileActivity from the edit button on the user's own profile.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View

import pridaza.fluce.appendEnterTransition

/**
 * Handles click on own profile's edit profile button
 */
class EditProfileClickListener(private val setup: SetupUserRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        val intent = Intent(setup.activity.activity, EditProfileActivity::class.java)
        // Started for a result, so the outcome comes back to the activity's onActivityResult with
        // request code 1337.
        setup.activity.activity.startActivityForResult(intent, 1337)
        setup.activity.activity.appendEnterTransition()
    }
}
