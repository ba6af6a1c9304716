/*
 * A Runnable that reapplies the design to the follow-from-accounts panel and then sets the panel's
 * title.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.view.ViewGroup
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableTextView

class FollowPanelTitleUpdater(private val followFromAccountsDialog: ViewGroup, private val activity: Activity, private val userName: String) : Runnable {
    override fun run() {
        Fluce.designHandler.updateViewGroup(followFromAccountsDialog)
        // Title
        val title = followFromAccountsDialog.findViewById<CustomizableTextView>(R.id.dffa_title)
        // userName fills the format argument of the follow_from_accounts string.
        title.text = activity.resources.getString(R.string.follow_from_accounts, userName)
    }
}
