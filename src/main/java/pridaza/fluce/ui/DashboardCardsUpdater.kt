/*
 * Fills the dashboard dialog once unfollower data is ready. As a Runnable it hides the loading
 * spinner, clears the card container, then adds a card for the most recent follower and one for
 * the most recent unfollower, each only when present. The follower card opens through a
 * FluceDashProfileOpener built from this runnable, while the unfollower card dismisses the dialog
 * and opens that user's profile.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import pridaza.fluce.R
import pridaza.fluce.fluceDash.UnfollowerHandler
import pridaza.fluce.utilities.Utils

@Suppress("DEPRECATION")
class DashboardCardsUpdater(val activity: LauncherActivity, val alertDialog: AlertDialog,
                            val info: UnfollowerHandler.FluceDashUnfollowerInfo) : Runnable {
    override fun run() {
        alertDialog.findViewById<ProgressBar>(R.id.dashboard_fluce_dash_loading).visibility = View.GONE
        // Clearing first keeps a repeated run from stacking duplicate cards.
        alertDialog.findViewById<LinearLayout>(R.id.dashboard_card_data).removeAllViews()
        if (info.recentFollower != null) {
            alertDialog.findViewById<LinearLayout>(R.id.dashboard_card_data)
                    .addView(UnfollowerHandler.getUserCard(info.recentFollower, 0, activity,
                            FluceDashProfileOpener(this)))
        }
        if (info.recentUnfollower != null) {
            alertDialog.findViewById<LinearLayout>(R.id.dashboard_card_data)
                    .addView(UnfollowerHandler.getUserCard(
                            info.recentUnfollower, 1, activity, {_ ->
                        alertDialog.dismiss()
                        Utils.openUserProfile(activity, info.recentUnfollower.userid.toLong())
                    }))
        }
    }
}
