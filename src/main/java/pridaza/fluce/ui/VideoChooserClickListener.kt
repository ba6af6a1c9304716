/*
 * On click, passes PickVideoAction to the activity's accessRequest instead of opening the picker
 * directly.
 */
package pridaza.fluce.ui

import android.view.View

class VideoChooserClickListener(val activity: DirectMessageChatActivity) : View.OnClickListener{
    override fun onClick(p0: View?) {
        activity.accessRequest(PickVideoAction(this))
    }
}
