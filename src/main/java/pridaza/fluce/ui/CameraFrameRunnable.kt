/*
 * Acts on the attachment menu state after the delay. When the state is true, it loads the latest
 * images through the activity's accessRequest. When it is false, it empties the camera frame.
 */
package pridaza.fluce.ui

import android.widget.FrameLayout

import pridaza.fluce.R

class CameraFrameRunnable(val menu : AttachmentMenuToggleCallback, private val state : Boolean) : Runnable{
    override fun run() {
        // Toggle state
        if (state){
            menu.onClickListener.activity.accessRequest(RequestLastImagesAction(this))
        }
        else {
            // Remove all existing
            menu.onClickListener.activity.findViewById<FrameLayout>(R.id.chat_camera_frame).removeAllViews()
        }
    }
}
