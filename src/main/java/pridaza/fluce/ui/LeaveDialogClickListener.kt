/*
 * Handles a leave-dialog button by going back and then applying the leave transition on the UI
 * thread.
 */
package pridaza.fluce.ui

import android.content.DialogInterface

import pridaza.fluce.appendLeaveTransition

class LeaveDialogClickListener(val activity: NewTweetActivity) : DialogInterface.OnClickListener {
    /**
     * The button index i is ignored, so any button using this listener leaves the screen.
     */
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        activity.runOnUiThread {
            activity.onBackPressedAccess()
            activity.appendLeaveTransition()
        }
    }
}
