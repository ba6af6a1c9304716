/*
 * Loads the next page of a user's timeline into a StatusTimelineView, asking for 200 tweets per
 * page, and appends them to the adapter on the UI thread; a null result counts as a failure and
 * only shows a toast.
 */
package pridaza.fluce.views

import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import pridaza.fluce.R
import pridaza.fluce.app.FluceOauthAccount

internal class UserTimelinePageLoader(private val view: StatusTimelineView, private val fluceOauthAccount: FluceOauthAccount, private val userid: String, private val activity: AppCompatActivity) : (Long) -> Unit {
	override fun invoke(userId: Long) {
		view.loadUserTimelineTweets(fluceOauthAccount, userid, view.userTimelinePage, 200) { tweets ->
			if (tweets != null) {
				activity.runOnUiThread {
					val currentIndex = view.statusTimelineAdapter.tweetList.size
					view.statusTimelineAdapter.tweetList.addAll(tweets)
					view.statusTimelineAdapter.notifyItemRangeInserted(currentIndex, tweets.size)
				}
				// The page number advances only on success, so a page that failed to load is
				// requested again on the next call.
				view.userTimelinePage++
			} else {
				activity.runOnUiThread {
					Toast.makeText(activity, activity.getString(R.string.loading_tweets_failure), Toast.LENGTH_SHORT).show()
				}
			}
		}
	}
}
