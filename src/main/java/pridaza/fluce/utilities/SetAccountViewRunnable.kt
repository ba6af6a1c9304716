/*
 * Fills an account row with the fetched user's larger profile picture, real name and @screen name,
 * replacing the screen-name-only values set when the row was built.
 */
package pridaza.fluce.utilities

import android.widget.ImageView
import pridaza.fluce.R
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceUser

internal class SetAccountViewRunnable(private val outer: AccountUserCallback, private val user: FluceUser) : Runnable {
    override fun run() {
        val profilePicture = outer.accountView.findViewById(R.id.vaufs_profile_picture) as ImageView
        // Replacing the "_normal" size suffix with "_400x400" requests a larger variant of the
        // same image URL; a URL without that suffix is used unchanged.
        profilePicture.placeProfilePicture(outer.outer.outer.outer.activity, user.profilePicture.url.replace("_normal", "_400x400"))

        val accountNameTextView = outer.accountView.findViewById(R.id.vaufs_name) as CustomizableTextView
        accountNameTextView.text = user.name
        val accountScreenNameTextView = outer.accountView.findViewById(R.id.vaufs_screen_name) as CustomizableTextView
        accountScreenNameTextView.text = "@${user.screenName}"
    }
}
