package pridaza.fluce.views

import android.support.v4.widget.SwipeRefreshLayout
import pridaza.fluce.R

/**
 * Runnable for display call to end refresh mode for user media timeline
 * @property view view that display timeline
 */
internal class UserMediaRefreshDone(private val view: StatusTimelineView) : Runnable {

    /**
     * Turns off the swipe refresh spinner; it must be posted to the UI thread.
     */
    override fun run() {
        view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).isRefreshing = false
    }

}
