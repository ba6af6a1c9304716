/*
 * Opens the user's full-size avatar. A click builds an intent for MediaImageView that carries the
 * profile picture's originalUrl under the "url" key, starts it, then calls appendEnterTransition.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View

import pridaza.fluce.appendEnterTransition

/**
 * Handles click on user's profile avatar
 */
class AvatarClickListener(private val setup: SetupUserRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        val avatarIntent = Intent(setup.activity.activity, MediaImageView::class.java)
        avatarIntent.putExtra("url", setup.fluceUser.profilePicture.originalUrl)
        setup.activity.activity.startActivity(avatarIntent)
        setup.activity.activity.appendEnterTransition()
    }
}
