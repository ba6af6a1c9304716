/*
 * Handles pull-to-refresh on the media timeline by restarting paging at 1, reloading, and
 * replacing the adapter's contents with the result. The refresh indicator is cleared whether or
 * not loading succeeded, while a null result leaves the list and the loading view untouched.
 */
package pridaza.fluce.views

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import pridaza.fluce.R
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout

internal class MediaTimelineRefreshListener(val view: StatusTimelineView, val fluceOauthAccount: FluceOauthAccount, val screenName: String, val activity: AppCompatActivity) : SwipeRefreshLayout.OnRefreshListener {
	override fun onRefresh() {
		view.mediaTielinePage = 1
		view.loadUserMediaTimelineTweets(fluceOauthAccount, screenName, 200, { tweets ->
			view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).post {
				view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).isRefreshing = false
			}
			if (tweets != null) {
				activity.runOnUiThread {
					view.relativeLayout.findViewById<CustomizableLinearLayout>(R.id.status_timeline_loading).visibility = View.GONE
					// Clearing first makes a refresh replace the list instead of appending to it.
					view.mediaTimelineAdapter.tweetList.clear()
					view.mediaTimelineAdapter.tweetList.addAll(tweets)
					view.mediaTimelineAdapter.notifyDataSetChanged()
					// mediaTielinePage goes from 1 to 2 only once the refreshed list has been put
					// in place on the UI thread.
					view.mediaTielinePage++
				}
			}
		})
	}
}
