/*
 * Callback for an account's user lookup; a non-null user is passed to the UI thread for display.
 */
package pridaza.fluce.ui

import android.view.ViewGroup
import pridaza.fluce.items.FluceUser

class AccountUserReceiver(val parent: LikeAccountSetup, val accountView: ViewGroup) : (FluceUser?) -> Unit {

    override fun invoke(user: FluceUser?) {
        if (user != null) {
            // Once the dialog has closed, later results are dropped without touching the row.
            if (parent.setup.dialog.isShowing)
                parent.setup.tweetActivity.activity.runOnUiThread(AccountViewUpdater(this, user))
        }
    }
}
