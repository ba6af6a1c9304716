/*
 * Remembers where the notification timeline is scrolled to: on the UI thread, it saves the
 * identifier string of the notification at the given position in the activity's preferences.
 */
package pridaza.fluce.ui

import android.support.v7.widget.LinearLayoutManager

/**
 * Helper for saving notification timeline scroll state
 */
class NotificationScrollSaver(private val pager: LauncherActivity.LauncherViewPager): (LinearLayoutManager, Int) -> Unit {
    override fun invoke(layoutManager: LinearLayoutManager, position: Int) {
        pager.activity.runOnUiThread {
            // A position of -1 leaves the preferences untouched, so any earlier saved identifier
            // is kept.
            if (position == -1)
                return@runOnUiThread
            if (pager.activity.notificationTimelineView!!.notificationTimelineAdapter!!.notificationList.size <= position)
                return@runOnUiThread
            val editor = pager.activity.preferences.edit()
            // An identifier is stored instead of the index, so the position can be found again
            // with indexOfFirst after the list changes.
            editor.putString("positionNotificationTimeline", pager.activity.notificationTimelineView!!.notificationTimelineAdapter!!.notificationList[position].identifier)
            editor.apply()
        }
    }
}
