/*
 * Runs on the UI thread and fills one account row with the fetched user's profile picture, name
 * and screen name. These replace the placeholder values set when the row was built.
 */
package pridaza.fluce.ui

import android.widget.ImageView
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceUser
import pridaza.fluce.placeProfilePicture

class AccountViewUpdater(val owner: AccountUserReceiver, val user: FluceUser) : Runnable {

    override fun run() {
        val profilePicture = owner.accountView.findViewById(R.id.vaufs_profile_picture) as ImageView
        // Request the larger variant of the profile picture
        val profilePictureUrl = user.profilePicture.url.replace("_normal", "_400x400")
        // For a URL ending in "abc_normal.jpg" this loads "abc_400x400.jpg"; a URL without
        // "_normal" is used as it is.
        placeProfilePicture(profilePicture, owner.parent.setup.tweetActivity.activity, profilePictureUrl)

        val name = owner.accountView.findViewById(R.id.vaufs_name) as CustomizableTextView

        name.text = user.name

        val screenName = owner.accountView.findViewById(R.id.vaufs_screen_name) as CustomizableTextView

        // A screen name "example" shows as "@example".
        screenName.text = "@" + user.screenName
    }
}
