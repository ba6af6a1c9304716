/*
 * Handles the result of a home timeline load. On a true result it switches to the UI thread, hides
 * the loading indicator, replaces the adapter's list with the timeline's tweets and stops the
 * swipe-refresh spinner. It runs onLoaded only on the first such load. A false result changes
 * nothing.
 */
package pridaza.fluce.views

import android.view.View
import android.support.v4.widget.SwipeRefreshLayout

import pridaza.fluce.R
import pridaza.fluce.app.FluceHomeTimelineHandler
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout

/**
 * Sets the current homeTimeline on the given view after some data was loaded
 */
class HomeTimelineListener(private val view: StatusTimelineView,
                           private val homeTimeline: FluceHomeTimelineHandler.HomeTimeline,
                           private val onLoaded: () -> Unit
) : ((Boolean)) -> Unit {
    override fun invoke(dataLoaded: (Boolean)) {
        if (dataLoaded) {
            // runOnUiThread lets this listener be called from any thread while views and the
            // adapter are still only touched on the UI thread.
            view.activity.runOnUiThread {
                //Hide loading indicator
                val loadingIndicator = view.relativeLayout.findViewById<CustomizableLinearLayout>(R.id.status_timeline_loading)

                loadingIndicator.visibility = View.GONE


                // Clear then addAll replaces the whole list, so notifyDataSetChanged is used
                // rather than item-level notifications.
                view.statusTimelineAdapter.tweetList.clear()
                view.statusTimelineAdapter.tweetList.addAll(homeTimeline.tweets)
                view.statusTimelineAdapter.notifyDataSetChanged()

                // Clearing isRefreshing is posted to the layout's message queue, so it runs after
                // the current UI work.
                view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).post {
                    val swipeLl = (view.relativeLayout.findViewById(R.id.status_timeline_refresh) as SwipeRefreshLayout)


                    swipeLl.isRefreshing = false
                }

                if (view.isFirstLoad) {
                    onLoaded.invoke()
                }

                // This is cleared after the check, so onLoaded fires once, on the first successful
                // load.
                view.isFirstLoad = false


            }

        }
    }
}
