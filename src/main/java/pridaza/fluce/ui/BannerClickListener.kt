/*
 * Opens the profile banner the same way as the avatar, but passes the banner's retinaUrl as the
 * "url" extra to MediaImageView, then starts it and calls appendEnterTransition.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View

import pridaza.fluce.appendEnterTransition

/**
 * Handles click on user's profile banner
 */
class BannerClickListener(private val setup: SetupUserRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        val bannerIntent = Intent(setup.activity.activity, MediaImageView::class.java)
        bannerIntent.putExtra("url", setup.fluceUser.profileBanner.retinaUrl)
        setup.activity.activity.startActivity(bannerIntent)
        setup.activity.activity.appendEnterTransition()
    }
}
