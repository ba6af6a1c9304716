/*
 * Fills one account row with a loaded user's profile picture, name and screen name. A null user,
 * or a loader dialog that is no longer showing, leaves the row untouched. The view changes are
 * posted to the activity's UI thread.
 */
package pridaza.fluce.utilities

import android.view.ViewGroup
import android.widget.ImageView
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceUser
import pridaza.fluce.placeProfilePicture

internal class AccountItemCallback(private val each: AccountViewRunnable, private val accountView: ViewGroup) : (FluceUser?) -> Unit {
    override fun invoke(user: FluceUser?) {
        if (user != null) {
            each.loader.dialog.let {
                // A result that arrives after the dialog has closed changes nothing.
                if (it.isShowing) {
                    // UI
                    each.loader.activity.runOnUiThread {
                        // Every "_normal" in the URL is replaced. For example, ".../a_normal.jpg"
                        // becomes ".../a_400x400.jpg", and a URL without it is used as is.
                        accountView.findViewById<ImageView>(R.id.vaufs_profile_picture).placeProfilePicture(each.loader.activity, user.profilePicture.url.replace("_normal", "_400x400"))
                        accountView.findViewById<CustomizableTextView>(R.id.vaufs_name).text = user.name
                        accountView.findViewById<CustomizableTextView>(R.id.vaufs_screen_name).text = "@" + user.screenName
                    }
                }
            }
        }
    }
}
