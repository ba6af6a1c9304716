/*
 * Keeps the activity's selected mentions in step with one checkbox, doing all list changes on the
 * UI thread.
 */
package pridaza.fluce.ui

import android.view.ViewGroup
import android.widget.CompoundButton
import pridaza.fluce.ui.NewTweetActivity.MentionEntity

/**
 * mention's check state changed
 */

internal class MentionCheckedChangeListener(private val mention: MentionEntity, private val entity: MentionEntity, private val activity: NewTweetActivity, val replyToDialog: ViewGroup) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        activity.runOnUiThread {
            // Removing by userid first stops the same user from being added twice when checked
            // again.
            activity.selectedUserMentions.removeAll { it.userid == mention.userid }
            if (isChecked) activity.selectedUserMentions.add(entity)
            // At least one mention must stay selected, so unchecking the last one re-adds it and
            // re-checks the box.
            if (activity.selectedUserMentions.isEmpty()) {
                activity.selectedUserMentions.add(entity)
                buttonView!!.isChecked = true
            }
            activity.updateMentionList()
        }
    }
}
