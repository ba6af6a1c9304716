/*
 * Handles swipe-to-refresh on the home timeline. Until the cache has loaded, the gesture is
 * dismissed at once. After that, it starts a home timeline load and stops the spinner only when
 * that load completes.
 */
package pridaza.fluce.views

import android.support.v4.widget.SwipeRefreshLayout
import pridaza.fluce.R
import pridaza.fluce.app.FluceHomeTimelineHandler

class StatusTimelineRefreshListener(val view: StatusTimelineView, val homeTimeline: FluceHomeTimelineHandler.HomeTimeline) : SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        if (!homeTimeline.cacheLoaded) {
            // Posting puts the change on the UI thread and turns off the spinner that the gesture
            // started.
            view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).post {
                view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).isRefreshing = false
            }
        } else {
            homeTimeline.loadHomeTimeline {
                view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).post {
                    view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).isRefreshing = false
                }
            }
        }
    }
}
