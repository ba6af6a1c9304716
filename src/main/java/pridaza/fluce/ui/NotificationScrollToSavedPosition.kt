package pridaza.fluce.ui

/**
 * Helper for moving the notification timeline scroll to match earlier scroll position
 */
class NotificationScrollToSavedPosition(private val pager: LauncherActivity.LauncherViewPager, private val lastPosition: String): () -> Unit {
    override fun invoke() {
        // The list is searched by the saved identifier and not by index.
        val fluceNotificationList = pager.activity.notificationTimelineView!!.notificationTimelineAdapter!!.notificationList
        val index = fluceNotificationList.indexOfFirst { it.identifier == lastPosition }
        // A missing identifier leaves the scroll where it is.
        if (index != -1)
            pager.activity.notificationTimelineView!!.recyclerView.scrollToPosition(index)
    }
}
