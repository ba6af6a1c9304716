/*
 * Applies the first page of a user timeline load. A non-null list replaces the adapter contents
 * and hides the loading view on the UI thread, and a null list shows a failure toast instead.
 */
package pridaza.fluce.views

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.items.FluceTweet

internal class UserTimelineFirstLoadCallback(private val view: StatusTimelineView, private val activity: AppCompatActivity) : (ArrayList<FluceTweet>?) -> Unit {
	override fun invoke(tweets : ArrayList<FluceTweet>?) {
		if (tweets != null) {
			activity.runOnUiThread {
				view.relativeLayout.findViewById<CustomizableLinearLayout>(R.id.status_timeline_loading).visibility = View.GONE
				view.statusTimelineAdapter.tweetList.clear()
				view.statusTimelineAdapter.tweetList.addAll(tweets)
				view.statusTimelineAdapter.notifyDataSetChanged()
			}
			// This is incremented outside the UI runnable, so it can change before the new list is
			// shown.
			view.userTimelinePage++
		} else {
			activity.runOnUiThread { Toast.makeText(activity, activity.getString(R.string.loading_tweets_failure), Toast.LENGTH_SHORT).show() }
		}
	}
}
