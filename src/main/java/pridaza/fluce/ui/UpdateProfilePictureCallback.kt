/*
 * For a non-null user, places the user's profile picture on the launcher's profile image on the UI
 * thread, after replacing "_normal" in the URL with "_400x400"; a null user does nothing.
 */
package pridaza.fluce.ui

import android.app.Activity
import pridaza.fluce.items.FluceUser
import pridaza.fluce.placeProfilePicture

internal class UpdateProfilePictureCallback(private val activity: LauncherActivity) : (FluceUser?) -> Unit {

    override fun invoke(user: FluceUser?) {
        if (user != null) {
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    placeProfilePicture(activity.profileImageView!!, activity.instance as Activity, user.profilePicture.url.replace("_normal", "_400x400"))
                }
            })
        }
    }
}
