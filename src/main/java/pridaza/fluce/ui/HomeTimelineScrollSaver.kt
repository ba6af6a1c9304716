/*
 * Remembers where the home timeline is scrolled to: on the UI thread, it takes the tweet at the
 * given adapter position and saves that tweet's id in the activity's preferences.
 */
package pridaza.fluce.ui

import android.support.v7.widget.LinearLayoutManager

/**
 * Helper for saving home timeline scroll state
 */
class HomeTimelineScrollSaver(private val pager: LauncherActivity.LauncherViewPager): (LinearLayoutManager, Int) -> Unit {
    override fun invoke(layoutManager: LinearLayoutManager, position: Int) {
        pager.activity.runOnUiThread {
            if (position == -1)
                return@runOnUiThread
            // Positions at or past the end of the tweet list are skipped before indexing; for
            // example, position 5 in a 5-item list saves nothing.
            if (pager.activity.statusTimelineView!!.statusTimelineAdapter.tweetList.size <= position)
                return@runOnUiThread
            val editor = pager.activity.preferences.edit()
            editor.putLong("positionHomeTimeline", pager.activity.statusTimelineView!!.statusTimelineAdapter.tweetList[position].id)
            editor.apply()
        }
    }
}
