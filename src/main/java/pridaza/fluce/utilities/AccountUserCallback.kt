package pridaza.fluce.utilities

import android.view.ViewGroup
import pridaza.fluce.items.FluceUser

/**
 * Grabs the account's profile picture in 400x400.
 * Checks if the [dialog] is still open and sets the account's profile picture in [placeProfilePicture]
 * Also sets the account name and screen name.
 */
internal class AccountUserCallback(val outer: AccountRowRunnable, val accountView: ViewGroup) : (FluceUser?) -> Unit {
    /**
     * Results for a dialog that is already closed are dropped, so closed rows are not touched.
     */
    override fun invoke(user: FluceUser?) {
        // A null user leaves the placeholder name and picture from the row in place.
        if (user != null && outer.outer.dialog.isShowing) {
            outer.outer.outer.activity.runOnUiThread(SetAccountViewRunnable(this, user))
        }
    }
}
