/*
 * Fills a suggestion row with a user's name, @-prefixed screen name and profile picture, but only
 * while the share dialog is still showing. A result that arrives after the dialog closed is
 * ignored.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceUser
import pridaza.fluce.placeProfilePicture

internal class SuggestionViewUpdater(
        private val suggestionView: View,
        private val activity: TweetActivity,
        private val dialog: AlertDialog,
        private val shareViaDirectMessageDialog: ViewGroup,
        private val sendDirectMessage: DirectMessageSender) : (FluceUser) -> Unit {

    override fun invoke(user: FluceUser) {
        if (dialog.isShowing) {
            suggestionView.findViewById<CustomizableTextView>(R.id.dms_name).text = user.name
            suggestionView.findViewById<CustomizableTextView>(R.id.dms_screen_name).text = "@" + user.screenName
            // "_normal" in the URL is replaced by "_400x400", so "a_normal.jpg" becomes
            // "a_400x400.jpg"; a URL without it is used unchanged.
            suggestionView.findViewById<ImageView>(R.id.dms_image)
                    .placeProfilePicture(activity.activity, user.profilePicture.url.replace("_normal", "_400x400"))
        }
    }
}
