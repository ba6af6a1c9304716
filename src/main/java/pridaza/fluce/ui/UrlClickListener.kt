/*
 * Opens the user's profile link through Utils.openUrl.
 */
package pridaza.fluce.ui

import android.view.View

import pridaza.fluce.utilities.Utils

/**
 * Handles click on user's profile URL
 */
class UrlClickListener(private val setup: SetupUserRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        // urlEntity!! throws if the profile has no URL entity.
        Utils.openUrl(setup.activity, setup.fluceUser.urlEntity!!.url)
    }
}
