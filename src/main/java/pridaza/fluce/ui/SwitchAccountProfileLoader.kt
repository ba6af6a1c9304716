/*
 * Callback for a fetched user that fills one account row in the switch dialog with the user's
 * larger profile picture, name and screen name. A null user or a dialog that is no longer showing
 * leaves the row unchanged. View updates are posted to the UI thread, so the callback can run on
 * any thread.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.ImageView
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceUser
import pridaza.fluce.placeProfilePicture

class SwitchAccountProfileLoader(private val activity: LauncherActivity, private val dialog: AlertDialog, private val accountView: ViewGroup): (FluceUser?) -> Unit {
    override fun invoke(user: FluceUser?) {
        if(user != null) {
            if(dialog.isShowing) {
                activity.runOnUiThread {
                    // The URL edit turns ".../abc_normal.jpg" into ".../abc_400x400.jpg".
                    placeProfilePicture(accountView.findViewById(R.id.vau_profile_picture) as ImageView,
                            activity.instance as Activity, user.profilePicture.url.replace("_normal", "_400x400"))
                    (accountView.findViewById(R.id.vau_name) as CustomizableTextView).text = user.name
                    (accountView.findViewById(R.id.vau_screen_name) as CustomizableTextView).text = "@" + user.screenName
                }
            }
        }
    }
}
