/*
 * Sends the current tweet's link to one stored user when a view is tapped, then closes the share
 * dialog.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup

internal class DirectMessageClickListener(
        private val partnerId: Long,
        private val activity: TweetActivity,
        private val dialog: AlertDialog,
        private val shareViaDirectMessageDialog: ViewGroup,
        private val sendDirectMessage: DirectMessageSender) : View.OnClickListener {

    override fun onClick(view: View) {
        sendDirectMessage.invoke(partnerId)
        // The send runs in the background, so the dialog closes before it finishes.
        dialog.dismiss()
    }
}
