/*
 * Scrolls a profile tab's list back to the top when the tab that is already selected is tapped
 * again. Selecting or leaving a tab does nothing.
 */
package pridaza.fluce.ui

import android.support.design.widget.TabLayout

/**
 * Listener for Tab selection handling
 *
 * Pressing the selected Tab, resets the scroll position of the RecyclerView in the Tab
 */
class UserProfileTabListener(private val setup: SetupUserRunnable) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab?) {}

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    override fun onTabReselected(tab: TabLayout.Tab) {
        // Positions 0 to 3 map to the tweet, media, mention and like timelines, and any other
        // position is ignored.
        when (tab.position) {
            // The timeline view must be non-null, or !! throws. A null hostRecyclerView just skips
            // the scroll.
            0 -> if (setup.activity.tweetTimelineView!!.hostRecyclerView != null) {
                setup.activity.tweetTimelineView!!.hostRecyclerView!!.scrollToPosition(0)
            }
            1 -> if (setup.activity.mediaTimelineView!!.hostRecyclerView != null) {
                setup.activity.mediaTimelineView!!.hostRecyclerView!!.scrollToPosition(0)
            }
            2 -> if (setup.activity.mentionTimelineView!!.hostRecyclerView != null) {
                setup.activity.mentionTimelineView!!.hostRecyclerView!!.scrollToPosition(0)
            }
            3 -> if (setup.activity.likeTimelineView!!.hostRecyclerView != null) {
                setup.activity.likeTimelineView!!.hostRecyclerView!!.scrollToPosition(0)
            }
        }
    }
}
