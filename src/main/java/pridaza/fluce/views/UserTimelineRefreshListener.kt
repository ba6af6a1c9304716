/*
 * Handles pull-to-refresh on a user timeline by resetting userTimelinePage to 1, reloading that
 * page with 200 passed alongside it, and replacing the adapter's contents. The refresh indicator
 * is always cleared, and a failed load shows a toast and leaves the old list. Unlike the media
 * refresh, the page counter is advanced outside the UI runnable.
 */
package pridaza.fluce.views

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import pridaza.fluce.R
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout

internal class UserTimelineRefreshListener(val view: StatusTimelineView, val fluceOauthAccount: FluceOauthAccount, val userid: String, val activity: AppCompatActivity) : SwipeRefreshLayout.OnRefreshListener {
	override fun onRefresh() {
		view.userTimelinePage = 1
		view.loadUserTimelineTweets(fluceOauthAccount, userid, view.userTimelinePage, 200) { tweets ->
			view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).post {
				view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).isRefreshing = false
			}
			if (tweets != null) {
				activity.runOnUiThread {
					view.relativeLayout.findViewById<CustomizableLinearLayout>(R.id.status_timeline_loading).visibility = View.GONE
					// Clearing before adding makes the refresh replace the list rather than append
					// to it.
					view.statusTimelineAdapter.tweetList.clear()
					view.statusTimelineAdapter.tweetList.addAll(tweets)
					view.statusTimelineAdapter.notifyDataSetChanged()
				}
				view.userTimelinePage++
			} else {
				activity.runOnUiThread {
					Toast.makeText(activity, activity.getString(R.string.loading_tweets_failure), Toast.LENGTH_SHORT).show()
				}
			}
		}
	}
}
