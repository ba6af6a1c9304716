package pridaza.fluce.ui

/**
 * Helper for moving the timeline scroll to match earlier scroll position
 */
class HomeTimelineScrollToSavedPosition(private val pager: LauncherActivity.LauncherViewPager, private val lastPosition: Long): () -> Unit {
    override fun invoke() {
        // Looks up the saved tweet id, since list indexes change whenever tweets are added.
        val index = pager.activity.statusTimelineView!!.statusTimelineAdapter.tweetList.indexOfFirst { it.id == lastPosition }
        // If the saved tweet is no longer in the list, the scroll stays where it is.
        if (index != -1)
            pager.activity.statusTimelineView!!.hostRecyclerView!!.scrollToPosition(index)
    }
}
