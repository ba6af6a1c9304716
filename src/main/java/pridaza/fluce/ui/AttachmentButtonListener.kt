/*
 * Toggles the attachment menu on click; 100 ms after the toggle reports its state, an opened menu
 * requests access and then loads recent images, while a closed one empties the camera frame.
 */
package pridaza.fluce.ui

import android.view.View
import android.widget.FrameLayout
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout

/**
 * Add Attachment Button Listener
 */

class AttachmentButtonListener(val activity: NewTweetActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.toggleAttachmentMenu {
            open -> activity.findViewById<CustomizableLinearLayout>(R.id.new_tweet_attachment_menu).postDelayed({
                if (open) activity.accessRequest { activity.getLastImages() }
                else activity.findViewById<FrameLayout>(R.id.new_tweet_camera_frame).removeAllViews()
            }, 100)

        }
    }
}
