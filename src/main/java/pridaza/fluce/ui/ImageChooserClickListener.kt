/*
 * On click, passes PickImageAction to the activity's accessRequest instead of opening the picker
 * directly.
 */
package pridaza.fluce.ui

import android.view.View

class ImageChooserClickListener(val activity: DirectMessageChatActivity) : View.OnClickListener{
    override fun onClick(p0: View?) {
        activity.accessRequest(PickImageAction(this))
    }
}
