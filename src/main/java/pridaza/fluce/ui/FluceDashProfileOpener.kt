package pridaza.fluce.ui

import android.view.View
import pridaza.fluce.utilities.Utils

/**
 * Helper for FluceDash functional interface that is called when supplied view is clicked
 */
class FluceDashProfileOpener(private val dialogHandler: DashboardCardsUpdater): (View) -> Unit {
    override fun invoke(it: View) {
        // The dialog is dismissed before the profile opens.
        dialogHandler.alertDialog.dismiss()
        // The clicked view is ignored, and the profile opened is always the recent follower's.
        Utils.openUserProfile(dialogHandler.activity, dialogHandler.info.recentFollower!!.userid.toLong())
    }
}
