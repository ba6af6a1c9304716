/*
 * Receives a media timeline page result and always posts UserMediaRefreshDone to the refresh
 * layout; only a non-null list advances mediaTielinePage and adds the tweets through
 * UserMediaTweetsAdder on the UI thread.
 */
package pridaza.fluce.views

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import pridaza.fluce.R
import pridaza.fluce.items.FluceTweet

internal class MediaTimelineLoadCallback(val view: StatusTimelineView, val activity: AppCompatActivity) : (ArrayList<FluceTweet>?) -> Unit {
	override fun invoke(tweets : ArrayList<FluceTweet>?) {
		view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).post(UserMediaRefreshDone(view))
		if (tweets != null) {
			view.mediaTielinePage++
			activity.runOnUiThread(UserMediaTweetsAdder(view, tweets))
		}
	}
}
