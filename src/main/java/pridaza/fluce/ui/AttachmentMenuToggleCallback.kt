/*
 * Receives the attachment menu's new open state and, 100 ms later, posts a CameraFrameRunnable on
 * the menu view to act on that state.
 */
package pridaza.fluce.ui

import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout

class AttachmentMenuToggleCallback(val onClickListener: AttachmentMenuClickListener) : (Boolean) -> Unit{
    override fun invoke(open: Boolean) {
        onClickListener.activity.findViewById<CustomizableLinearLayout>(R.id.chat_attachment_menu).postDelayed(CameraFrameRunnable(this, open), 100)
    }
}
