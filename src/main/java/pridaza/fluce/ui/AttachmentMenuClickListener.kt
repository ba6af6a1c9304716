/*
 * On click, asks the activity to toggle the attachment menu and to report the new state to
 * AttachmentMenuToggleCallback.
 */
package pridaza.fluce.ui

import android.view.View

class AttachmentMenuClickListener(val activity: DirectMessageChatActivity) : View.OnClickListener{
    override fun onClick(p0: View?) {
        activity.toggleAttachmentMenu(AttachmentMenuToggleCallback(this))
    }
}
